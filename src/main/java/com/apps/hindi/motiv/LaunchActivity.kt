/*
 * Builds the home screen's store list from a catalog JSON. The copy saved in filesDir is shown at
 * once, and the store server's copy replaces it once that copy parses. The catalog goes through
 * app.loadStoreJSON into app.storeData. showRows flattens its categories into rows, which
 * StoreAdapter draws and the click listener dispatches by row type. Books reach the reader or the
 * preview through app.bookData, and apps open their store page.
 */
package com.apps.hindi.motiv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.apps.hindi.motiv.data.AppData
import com.apps.hindi.motiv.data.BookData
import com.apps.hindi.motiv.data.CategoryData
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * The home screen: the store catalog (the shelf first, "Our Games" last) from the saved store
 * file, refreshed from the store server, with store search, continue reading, bookmarks and the
 * other apps.
 */
class LaunchActivity : AppCompatActivity() {

    private lateinit var app: ReaderApplication
    /**
     * Holds every category followed by its entries. The adapter and the click listener both index
     * into it, so it is only ever replaced together with a notifyDataSetChanged call.
     */
    private var rows: List<Any> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        app = application as ReaderApplication
        app.setAppOpened()
        app.addPackagedBookToShelf()

        // When the saved catalog loads, it is listed before the network request starts. Otherwise
        // the list stays empty until the server answers.
        app.loadJSONFile(STORE_FILE)?.let { showStore(it) }
        // The callback runs on the main thread. The body is written to filesDir only after
        // showStore has accepted it, so a non-200 answer or a body that is not a store file never
        // replaces the saved catalog.
        httpGetJSON(this, AppConstants.StoreURLMain + STORE_FILE) { success, code, json, body ->
            if (success && code == 200 && json != null && showStore(json)) {
                File(filesDir, STORE_FILE).writeText(body)
            }
        }

        val listView = findViewById<ListView>(R.id.launch_store_list)
        listView.adapter = StoreAdapter()
        // A category title row matches neither branch, so tapping it does nothing.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            when (val row = rows[position]) {
                is BookData -> openBook(row)
                is AppData -> openPlayStore(this, row.appId)
            }
        }

        findViewById<Button>(R.id.launch_search_btn).setOnClickListener {
            // The trimmed text goes to the search screen as KEYWORD; a blank field starts nothing.
            val keyword = findViewById<EditText>(R.id.launch_search_text).text.toString().trim()
            if (keyword.isNotEmpty()) {
                startActivity(Intent(this, StoreSearchActivity::class.java).putExtra("KEYWORD", keyword))
            }
        }
        findViewById<Button>(R.id.launch_continue_btn).setOnClickListener {
            startActivity(Intent(this, BookReaderActivity::class.java))
        }
        findViewById<Button>(R.id.launch_bookmarks_btn).setOnClickListener {
            startActivity(Intent(this, BookmarkActivity::class.java))
        }
        findViewById<Button>(R.id.launch_more_apps_btn).setOnClickListener {
            startActivity(Intent(this, PromotionalActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // A book downloaded meanwhile has joined the shelf.
        showRows()
    }

    /** Loads the catalog and lists it; false when the JSON is not a store file. */
    private fun showStore(json: JSONObject): Boolean {
        // A JSONException skips showRows and returns false, so the caller does not overwrite the
        // saved file.
        try {
            app.loadStoreJSON(json)
        } catch (e: JSONException) {
            log("Store file unreadable: $e")
            return false
        }
        showRows()
        return true
    }

    private fun showRows() {
        // Example: category A with books b1 and b2, plus category B with app x, gives the rows A,
        // b1, b2, B, x. When the saved catalog is listed from onCreate, the adapter is not yet
        // attached, so the safe cast skips the notify. The list reads rows once the adapter is
        // attached.
        rows = app.storeData.categories.flatMap { listOf(it) + it.pageData }
        (findViewById<ListView>(R.id.launch_store_list).adapter as? BaseAdapter)?.notifyDataSetChanged()
    }

    /** A book on the shelf opens in the reader at its shelf position, any other in the preview. */
    private fun openBook(book: BookData) {
        // Set before either screen starts, so whichever one opens finds this book in app.bookData.
        app.bookData = book
        val shelfRecord = app.getShelfBooks().firstOrNull { it.bookId == book.id }
        val intent = if (shelfRecord != null) {
            Intent(this, BookReaderActivity::class.java).also { shelfRecord.setValuesToIntent(it) }
        } else {
            Intent(this, BookPreviewActivity::class.java)
        }
        startActivity(intent)
    }

    private inner class StoreAdapter : BaseAdapter() {
        override fun getCount() = rows.size

        override fun getItem(position: Int) = rows[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getViewTypeCount() = 2

        /**
         * Two view types stop a book row's recycled view from being handed to a title row, or the
         * other way round. This way the convertView reuse below always gets the matching layout.
         */
        override fun getItemViewType(position: Int) = if (rows[position] is CategoryData) 0 else 1

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = rows[position]
            if (row is CategoryData) {
                val view = convertView ?: layoutInflater.inflate(R.layout.view_title_promo_app_list, parent, false)
                view.findViewById<TextView>(R.id.promoTitle).text = row.title
                return view
            }
            val view = convertView ?: layoutInflater.inflate(R.layout.fragment_bookmark, parent, false)
            val thumbnail = view.findViewById<ImageView>(R.id.fragment_book_thumbnail_img)
            val title = view.findViewById<TextView>(R.id.fragment_section_title)
            val author = view.findViewById<TextView>(R.id.fragment_chapter_title)
            val desc = view.findViewById<TextView>(R.id.fragment_book_content)
            when (row) {
                is BookData -> {
                    // A book's thumbnail is the PNG named after its id on the store server.
                    showImage(this@LaunchActivity, AppConstants.StoreURLMain + "${row.id}.png", thumbnail)
                    title.text = row.title
                    author.text = row.author
                    desc.text = row.desc
                }
                is AppData -> {
                    showImage(this@LaunchActivity, row.appImgURL, thumbnail)
                    title.text = row.title
                    // Cleared because a recycled view may still show a book's author.
                    author.text = ""
                    desc.text = row.desc
                }
            }
            return view
        }
    }

    companion object {
        /** The store catalog's name on the store server and in filesDir. */
        const val STORE_FILE = "store.json"
    }
}
