/*
 * Shows a list of other apps to download, grouped under section headings, and fetched as JSON
 * while a loading dialog is up. onCreate queues the request, and its callback turns the "sections"
 * array into one flat list of AppData rows: a header row for each section, followed by one row per
 * app. populateListView binds that list to a two-type adapter, and tapping an app row logs an
 * analytics event and opens its store page. onPause and onResume share isPaused and reloadOnResume
 * so that a result arriving in the background is replayed once the screen returns.
 */
package com.apps.hindi.motiv

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.apps.hindi.motiv.dialog.LoadingDialog
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject

class PromotionalActivity : AppCompatActivity() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private val app by lazy {
        application as ReaderApplication
    }
    /**
     * True between onPause and onResume, and read by the request callback to decide whether to
     * show the result now.
     */
    private var isPaused = false
    /**
     * Holds at most one deferred action; it is set only by a result that arrives while paused.
     */
    private var reloadOnResume: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promo_list)

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        sendFirebaseEvent(firebaseAnalytics, "promotional")


        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()

        loadingDialog.setDialog("Please wait","We are loading our list of other apps that you can download and support us.")


        // Posting to the main looper runs the request after onCreate returns, so the dialog is
        // already showing when loading starts.
        Handler(Looper.getMainLooper()).post {
            httpGetJSON(
                    this,
                    "https://promo.example/promo/promo_apps_en.json",
                    callbackGetJSON = { success, code, responseJSON, response ->
                        // A result that comes while the activity is paused is dropped, and onResume
                        // closes the dialog and loads the list again
                        if (isPaused) {
                            // recreate() runs onCreate again, which shows a new dialog and repeats
                            // the whole fetch rather than reusing this response.
                            reloadOnResume = { loadingDialog.dismiss(); recreate() }
                        } else {
                            loadingDialog.dismiss()
                            if (success && code == 200 && responseJSON != null) {
                                val appsList = ArrayList<AppData>()
                                // The response is expected to hold a "sections" array, and each
                                // section a "title" string and an "apps" array.
                                val sections = responseJSON.getJSONArray("sections")
                                for (i in 0 until sections.length()) {
                                    val section = sections.getJSONObject(i)
                                    // Each section header goes into the same list as its apps, so
                                    // list positions index headers and apps alike.
                                    val header = AppData()
                                    header.setSection(section.getString("title"))
                                    appsList.add(header)

                                    val apps = section.getJSONArray("apps")
                                    for (j in 0 until apps.length()) {
                                        val appData = AppData()
                                        val appJSON = apps.getJSONObject(j)
                                        appData.setApp(appJSON)
                                        appsList.add(appData)
                                    }
                                }
                                // Now creating the list of views
                                populateListView(appsList)
                            }
                            else {
                                // On failure, finish is passed as the message's callback, so the
                                // screen closes instead of staying empty.
                                runOnUiThread {
                                    showMessage(this,"Internet Issue","Please check your connectivity and try again."){
                                        finish()
                                    }
                                }
                            }
                        }
                    }
            )
        }
    }

    override fun onPause(){
        super.onPause()
        isPaused = true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        this.finish()
    }

    override fun onResume() {
        super.onResume()

        isPaused = false
        // The field is cleared before the action runs, so a later resume cannot run it a second
        // time.
        reloadOnResume?.let { reloadOnResume = null; it() }
    }

    fun populateListView(apps:List<AppData>){
        runOnUiThread {

            val listView = findViewById<ListView>(R.id.list_promotional)
            listView.adapter = object : BaseAdapter(){
                override fun getItemViewType(position: Int): Int {
                    // Headers are type 0 and apps are type 1; this must agree with
                    // getViewTypeCount for recycling to work.
                    return if (apps[position].isApp) 1 else 0
                }

                override fun getViewTypeCount(): Int {
                    return 2 // Number of different view types
                }

                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

                    val isApp = apps[position].isApp
                    // A recycled convertView is reused without checking its layout, which relies
                    // on the view types above to pass back only a view of the same kind.
                    val view = convertView ?: layoutInflater.inflate(if (isApp) R.layout.view_promo_app_list else R.layout.view_title_promo_app_list,null)
                    if (!isApp){
                        view.findViewById<TextView>(R.id.promoTitle).text = apps[position].title
                    }
                    else {
                        showImage(this@PromotionalActivity,"https://promo.example/promo/" + apps[position].img,view.findViewById(R.id.appIcon))
                        view.findViewById<TextView>(R.id.appTitle).text = apps[position].title
                        view.findViewById<TextView>(R.id.appSubtitle).text = apps[position].subTitle
                        // Ratings other than 8, 9 or 10 fall back to the eight image; for example,
                        // a rating of 7 shows rating_eight.
                        view.findViewById<ImageView>(R.id.appRating).setImageResource(when (apps[position].rating){
                            8 -> R.drawable.rating_eight
                            9 -> R.drawable.rating_nine
                            10 -> R.drawable.rating_ten
                            else -> R.drawable.rating_eight
                        })
                    }
                    return view

                }

                override fun getItem(position: Int): Any {
                    return apps[position]
                }

                override fun getItemId(position: Int): Long {
                    return position.toLong()
                }

                override fun getCount(): Int {
                    return apps.size
                }

            }

            // Taps on header rows do nothing; only rows with isApp set log the app title and open
            // the store by its id.
            findViewById<ListView>(R.id.list_promotional).onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                if (apps[position].isApp) {
                    sendFirebaseEvent(firebaseAnalytics, apps[position].title)
                    openPlayStore(this, apps[position].id)
                }
            }
        }


    }

    /**
     * Represents either a section header or an app, depending on isApp; a header sets only title
     * and keeps the defaults for the other fields.
     */
    class AppData{
        var isApp = false
        var title = ""
        var subTitle = ""
        var id = ""
        var img = ""
        /**
         * The default of 10 stays only on header rows, since setApp always overwrites it.
         */
        var rating = 10

        /**
         * Each getString or getInt call throws if its key is missing, so every app entry needs all
         * five keys.
         */
        fun setApp(appJSON:JSONObject){
            isApp = true
            title = appJSON.getString("title")
            subTitle = appJSON.getString("subtitle")
            id = appJSON.getString("id")
            img = appJSON.getString("img_url")
            rating = appJSON.getInt("rating")
        }

        fun setSection(title:String){
            isApp = false
            this.title = title
        }
    }
}
