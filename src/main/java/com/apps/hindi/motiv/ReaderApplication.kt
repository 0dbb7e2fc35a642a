/*
 * Keeps process-wide reader state and wraps one private preferences file that stores the rating
 * prompt counters, shelf and bookmark strings, ad and help flags, the notification flags and the
 * messaging token. loadJSONFile reads a JSON object from internal storage, and loadStoreJSON turns
 * it into storeData's category list with the personal shelf first. bookDownloaded, setBookData and
 * searchStore then read that list, so they return nothing useful before a load. canRatingNowShown
 * is a call counter that resets whenever the installed version code rises above the stored one.
 * Most setters write with apply, but the token setter uses commit.
 */
package com.apps.hindi.motiv

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.text.format.DateUtils
import androidx.multidex.MultiDex
import com.apps.hindi.motiv.data.AppData
import com.apps.hindi.motiv.data.BookData
import com.apps.hindi.motiv.data.BookMeta
import com.apps.hindi.motiv.data.BookmarkData
import com.apps.hindi.motiv.data.CategoryData
import com.apps.hindi.motiv.data.StoreData
import com.apps.hindi.motiv.notif.BootReceiver
import com.apps.hindi.motiv.notif.NotificationReceiver
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.util.Date

class ReaderApplication : Application() {
    /**
     * Filled only by loadStoreJSON; after a load, index 0 is always the personal shelf and the
     * promotions category is last.
     */
    val storeData = StoreData()
    /**
     * Set by setBookData; stays null until a matching id is found and keeps its old value when
     * none matches.
     */
    var bookData: BookData? = null
    /**
     * Cached from preferences in onCreate and raised by setAdsRemoved, so callers can read it
     * without touching preferences.
     */
    var adsRemoved = false
    /**
     * Set to true by bookDownloaded and never cleared in this class.
     */
    var hasBookDownloaded = false

    override fun onCreate() {
        super.onCreate()
        adsRemoved = isAdsRemoved()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Done here, before onCreate, so classes in secondary dex files can be loaded by anything
        // the application starts.
        MultiDex.install(this)
    }

    /**
     * The stored version starts at 0, so a first run takes the update branch like a real upgrade.
     * After that the count goes 1 to 2 with false each time, the next call sees 2 > 1, returns
     * true and drops it to 0, and the cycle repeats. That gives true on every third call until
     * setUserRated or setUserDenied stops it.
     */
    fun canRatingNowShown(): Boolean {
        val settings = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)
        val appLastKnownVersionCode = settings.getInt("PrefAppCurrentVersionNo", 0)

        val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
        // toInt keeps only the low 32 bits of the long code, which is what gets compared and
        // stored.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pInfo.longVersionCode.toInt()
        } else {
            pInfo.versionCode
        }

        //means app has updated
        if (versionCode > appLastKnownVersionCode) {
            //app has been update thus all params reseted
            resetRateUsParams()
            // This must follow resetRateUsParams, which writes a count of 0. The later write wins,
            // so swapping the two would leave the count at 0.
            setTotalTimesPlayed(1)
            // Sets both notification flags back to false whenever the version rises.
            resetNotificationPreferences()
        }
        else {
            val hasUserRated = settings.getBoolean("PrefRateUsHasUserRated", false)
            val hasUserDenied = settings.getBoolean("PrefRateUsHasUserDenied", false)

            val appTotalTimesPlayed = settings.getInt("AppTotalTimesOpened", 0)

            if (!hasUserRated && !hasUserDenied &&
                appTotalTimesPlayed > 1) {
                resetTotalTimesPlayed()
                return true
            }
            else {
                // Reads the same key as appTotalTimesPlayed, so this adds one to that value.
                setTotalTimesPlayed(settings.getInt("AppTotalTimesOpened", 0) + 1)
            }
        }
        return false
    }

    private fun resetNotificationPreferences(){
        val settings = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putBoolean("IS_INSTALL_DATE_RECEIVED", false)
        editor.apply()

        editor.putBoolean("IS_NOTIf_PROMO_SHOWN", false)
        editor.apply()
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so a read straight
     * after sees the new count.
     */
    private fun setTotalTimesPlayed(totalTimesPlayed: Int) {
        val settings = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putInt("AppTotalTimesOpened", totalTimesPlayed)
        editor.apply()
    }

    fun resetTotalTimesPlayed() {
        setTotalTimesPlayed(0)
    }

    fun setBookmarkResetInformed() {
        val settings = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putBoolean("IS_BOOKMARK_RESET_SHOWN", true)
        editor.apply()
    }

    fun setUserRated() {
        val settings = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putBoolean("PrefRateUsHasUserRated", true)
        editor.apply()
    }

    fun setUserDenied() {
        val settings = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putBoolean("PrefRateUsHasUserDenied", true)
        editor.apply()
    }

    /**
     * Storing the current code here makes later canRatingNowShown calls take the else branch until
     * the next upgrade.
     */
    private fun resetRateUsParams() {
        val settings = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)
        val editor = settings.edit()

        val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pInfo.longVersionCode.toInt()
        } else {
            pInfo.versionCode
        }
        editor.putInt("PrefAppCurrentVersionNo", versionCode)
        editor.putBoolean("PrefRateUsHasUserRated", false)
        editor.putBoolean("PrefRateUsHasUserDenied", false)
        editor.putInt("AppTotalTimesOpened", 0)
        editor.apply()
    }

    fun hasUserShownGestureHelp(): Boolean {
        val settings = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)
        return settings.getBoolean("PrefUserShownGesturesHelp", false)
    }

    fun userHasShownGestureHelp() {
        val settings = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putBoolean("PrefUserShownGesturesHelp", true)
        editor.apply()
    }

    fun getStoreVersionNo(): Int {
        val settings = getSharedPreferences("whiture.reader.pref" , Context.MODE_PRIVATE)
        // Returns 6 when the key has never been written.
        return settings.getInt("PrefStoreVersionNo", 6)
    }

    fun setStoreVersionNo(version: Int) {
        val settings = getSharedPreferences("whiture.reader.pref" , Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putInt("PrefStoreVersionNo", version)
        editor.apply()
    }

    /**
     * Read once, by onCreate, to seed adsRemoved.
     */
    private fun isAdsRemoved(): Boolean {
        val settings = getSharedPreferences("whiture.reader.pref" , Context.MODE_PRIVATE)
        return settings.getBoolean("ADS_REMOVED", false)
    }


    /**
     * Updates the cached field and the stored flag together so both agree during this process and
     * after a restart.
     */
    fun setAdsRemoved() {
        adsRemoved = true

        val settings = getSharedPreferences("whiture.reader.pref" , Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putBoolean("ADS_REMOVED", true)
        editor.apply()
    }

    fun getAdsRemovedBannerPref(): Boolean {
        val settings = getSharedPreferences("whiture.reader.pref" , Context.MODE_PRIVATE)
        return settings.getBoolean("ADS_REMOVED_BANNER_CLOSED", false)

    }

    fun setAdsRemovedBannerPref() {
        val settings = getSharedPreferences("whiture.reader.pref" , Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putBoolean("ADS_REMOVED_BANNER_CLOSED", true)
        editor.apply()
    }

    /**
     * Below API 23 it needs a connected active network of Wi-Fi or mobile type; from 23 on it
     * needs the active network to have a Wi-Fi or cellular transport. Other transports, no active
     * network or no ConnectivityManager give false. Neither branch checks whether the network
     * actually reaches the internet.
     */
    fun isDeviceOnline() : Boolean{
        val connectivityManager = applicationContext
            .getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager

        if (connectivityManager != null) {
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                val networkInfo = connectivityManager.activeNetworkInfo

                (networkInfo != null && (networkInfo.isConnected && (networkInfo.type == ConnectivityManager.TYPE_WIFI || networkInfo.type == ConnectivityManager.TYPE_MOBILE)))
            } else {
                val network = connectivityManager.activeNetwork

                if (network != null) {
                    val capabilities = connectivityManager.getNetworkCapabilities(network)
                    (capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR
                    )))
                }
                else {
                    false
                }
            }
        }
        return false
    }

    /**
     * The name is resolved under filesDir. A missing file or text that is not a JSON object gives
     * null, but a read error from readText is not caught and propagates.
     */
    fun loadJSONFile(name: String): JSONObject? {
        val storeFile = filesDir.absolutePath + "/" + name
        val file = File(storeFile)
        if (file.exists()) {
            val inputStream: InputStream =  file.inputStream()
            val content = inputStream.bufferedReader().use(BufferedReader::readText)
            try {
                return JSONObject(content)
            } catch (e: JSONException){
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * getInt and getJSONArray throw JSONException when "version", "Books", "Categories" or
     * "Promotions" is missing. Because version is written and categories cleared first, a throw
     * leaves storeData partly rebuilt. Each book id resolves to one BookData, so categories share
     * instances.
     */
    fun loadStoreJSON(root: JSONObject) {
        storeData.version = root.getInt("version")
        storeData.categories.clear()
        val books: MutableList<BookData> = mutableListOf()
        val bookArray = root.getJSONArray("Books")
        for (i in 0 until bookArray.length()) {
            val bookData = BookData()
            val book = bookArray.getJSONObject(i)
            bookData.set(book)
            books.add(bookData)
        }
        //add user personal shelf
        val userPersonalShelf = CategoryData("आपकी लाइब्रेरी")
        for (shelfBookId in getShelfBookIds()){
            val shelfBook = books.firstOrNull { it.id == shelfBookId }
            if (shelfBook != null) userPersonalShelf.pageData.add(shelfBook)
        }
        storeData.categories.add(userPersonalShelf)

        //add categories
        val catArray = root.getJSONArray("Categories")
        for (i in 0 until catArray.length()) {
            val category = catArray.getJSONObject(i)
            val categoryData = CategoryData()
            categoryData.set(category)
            //map books
            for (book in category.getIntArray("book_ids")){
                val bookObject = books.firstOrNull { it.id == book }
                if (bookObject != null ) categoryData.pageData.add(bookObject)
            }

            storeData.categories.add(categoryData)
        }

        //add our games category
        val gameCategory = CategoryData("Our Games")
        val appArray = root.getJSONArray("Promotions")
        for (i in 0 until appArray.length()) {
            val appData = AppData()
            val packageData = appArray.getJSONObject(i)
            appData.set(packageData)
            gameCategory.pageData.add(appData)
        }
        storeData.categories.add(gameCategory)
    }


    fun bookDownloaded(bookId: Int) {
        hasBookDownloaded = true
        // This relies on loadStoreJSON having put the shelf at index 0; an empty list throws. All
        // categories hold the same BookData for a book, so one on the shelf is not added again.
        val userPersonalShelf = storeData.categories[0]
        //check if it is in general categories
        for (category in storeData.categories){
            // The loop also visits the shelf itself, where a shelved book matches and the !in
            // check stops it being added twice.
            val bookData = category.pageData.firstOrNull { it is BookData && it.id == bookId  }
            if (bookData != null && bookData !in userPersonalShelf.pageData) userPersonalShelf.pageData.add(bookData)
        }
    }

    /**
     * Writes only when the key is absent, so an existing shelf, even an empty one, is never
     * overwritten. The entry's first field, 9008, is the id that loadBookMeta reads from assets.
     */
    fun addPackagedBookToShelf() {
        val settings = getSharedPreferences("whiture.reader.pref" , Context.MODE_PRIVATE)
        if (!settings.contains("StoreShelfBooks")) {
            val editor = settings.edit()
            editor.putString("StoreShelfBooks","9008~1~1~0~0~2~0~false")
            editor.apply()
        }
    }

    /**
     * Entries are separated by "~~" and their fields by "~"; BookmarkData parses each entry. An
     * empty or missing string gives an empty array.
     */
    fun getShelfBooks(): Array<BookmarkData> {
        val bookmarks: MutableList<BookmarkData> = mutableListOf()
        val settings = getSharedPreferences("whiture.reader.pref" , Context.MODE_PRIVATE)
        val bookmarksPref = settings.getString("StoreShelfBooks", "")!!
        if (bookmarksPref.isNotEmpty()) {
            val rawBookmarks = bookmarksPref.split("~~")
            for (bookmarkStr in rawBookmarks){
                val bookmark = BookmarkData()
                bookmark.setData(bookmarkStr)
                bookmarks.add(bookmark)
            }
        }
        return bookmarks.toTypedArray()
    }

    fun getShelfBookIds(): Array<Int> {
        val bookIds: MutableList<Int> = mutableListOf()
        val settings = getSharedPreferences("whiture.reader.pref" , Context.MODE_PRIVATE)
        val bookmarksPref = settings.getString("StoreShelfBooks", "")!!
        if (bookmarksPref.isNotEmpty()) {
            val rawBookmarks = bookmarksPref.split("~~")
            for (bookmarkStr in rawBookmarks){
                // The id is the text before the first "~": "9008~1~1~0~0~2~0~false" gives 9008,
                // and a non-numeric first field is skipped.
                val id = bookmarkStr.split("~")[0].toIntOrNull()
                if (id != null) {
                    bookIds.add(id)
                }
            }
        }
        return bookIds.toTypedArray()
    }

    /**
     * Visits the shelf first, so shelved matches lead the result. The contains check drops the
     * repeats that come from one BookData appearing in several categories.
     */
    fun searchStore(keyword: String): Array<BookData> {
        val books: MutableList<BookData> = mutableListOf()
        for (category in storeData.categories){
            for (page in category.pageData){
                if (page is BookData && !books.contains(page)) {
                    //search for the keyword
                    if (page.hasKeyword(keyword)) {
                        books.add(page)
                    }
                }
            }
        }
        return books.toTypedArray()
    }

    /**
     * Same "~~" and "~" format as the shelf string, but under its own key.
     */
    fun getBookmarks(): Array<BookmarkData> {
        val bookmarks: MutableList<BookmarkData> = mutableListOf()
        val settings = getSharedPreferences("whiture.reader.pref" , Context.MODE_PRIVATE)
        val bookmarksPref = settings.getString("PrefBookmarks", "")!!
        if (bookmarksPref.isNotEmpty()) {
           val rawBookmarks = bookmarksPref.split("~~")
            for (bookmarkStr in rawBookmarks){
                val bookmark = BookmarkData()
                bookmark.setData(bookmarkStr)
                bookmarks.add(bookmark)
            }
        }
        return bookmarks.toTypedArray()
    }

    /**
     * There is no break, so the last category holding the id wins. Since categories share
     * instances, that is normally the same object found first.
     */
    fun setBookData(bookId: Int) {
        //try to get book data from general categories
        for (category in storeData.categories){
            val bookData = category.pageData.filter { it is BookData && it.id == bookId }
            if (bookData.isNotEmpty()) this.bookData = bookData[0] as BookData
        }
    }

    fun hasLocalAssetFile(filePath:String, fileName: String): Boolean {
        val storeFile = "$filePath/$fileName"
        val file = File(storeFile)
        return file.exists()
    }

    fun loadBookMeta(bookId: Int): BookMeta {
        val bookMeta = BookMeta(bookId)
        // 9008 is read from the bundled assets; any other id from filesDir/<id>/<id>.json, so id
        // 42 reads files/42/42.json. A missing file or bad JSON throws to the caller.
        val inputStream = if (bookId == 9008) {
            val metaJsonFile = "$bookId.json"
            assets.open(metaJsonFile)
        } else {
            val metaPath = filesDir.absolutePath + "/" + bookId + "/" + bookId + ".json"
            val metaFile = File(metaPath)
            metaFile.inputStream()
        }

        val metaStr = inputStream.bufferedReader().use(BufferedReader::readText)
        val metaJSON = JSONObject(metaStr)
        bookMeta.setContent(metaJSON)
        return bookMeta
    }

    fun setAppOpened() {
        val settings = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)
        val editor = settings.edit()
        // Stores epoch milliseconds, which getNoOfDaysSinceLastOpened subtracts from the current
        // time.
        editor.putLong("AppLastOpenedDate", Date().time)
        editor.apply()
    }

    fun getNoOfDaysSinceLastOpened() : Int{
        val settings = getSharedPreferences("whiture.reader.pref" , Context.MODE_PRIVATE)
        // Defaulting to now makes a never-opened app report 0 days.
        val lastOpenedDate = settings.getLong("AppLastOpenedDate", Date().time)
        // Division by a day truncates: 36 hours gives 1. A clock set back gives a negative count.
        return ((Date().time - lastOpenedDate)/DateUtils.DAY_IN_MILLIS).toInt()
    }


    /**
     * Turns off both receivers by component state, so they stay off across restarts until
     * something enables them. DONT_KILL_APP keeps the running process alive. A null context throws
     * at the !! check.
     */
    fun stopWakeLockService(context: Context?) {
        val bootReceiver = ComponentName(context!!, BootReceiver::class.java)
        context.packageManager.setComponentEnabledSetting(
            bootReceiver,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )

        val notificationReceiver = ComponentName(context, NotificationReceiver::class.java)
        context.packageManager.setComponentEnabledSetting(
            notificationReceiver,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * Scans every book without stopping, so with duplicate ids the last match fills the result.
     * With no match, the BookData comes back unfilled.
     */
    fun getBookData(root: JSONObject, bookId: Int): BookData {
        val book = BookData()
        val bookArray = root.getJSONArray("Books")
        for (i in 0 until bookArray.length()) {
            val bookObject = bookArray.getJSONObject(i)
            if (bookObject.getInt("id") == bookId){
                book.set(bookObject)
            }
        }
        return book
    }

    /**
     * fcm device token getter
     * @Returns String token
     */
    fun getFCMDeviceToken(): String {
        val settings = getSharedPreferences("whiture.reader.pref" , Context.MODE_PRIVATE)
        return settings.getString("PrefFCMDeviceTokenV1", "").toString()
    }

    /**
     * fcm device token setter
     * @param deviceToken token string
     */
    fun setFCMDeviceToken(deviceToken: String) {
        val settings = getSharedPreferences("whiture.reader.pref" , Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString("PrefFCMDeviceTokenV1", deviceToken)
        // Unlike the other setters, commit writes to disk synchronously on the calling thread; its
        // success result is ignored.
        editor.commit()
    }
}
