/*
 * Exercises the screens that fetch from the store server: the home catalog, store search, book
 * preview with download, the reader's font, theme and background downloads, the other-apps list
 * and the HTML page. Answers come back on other threads, so tests wait with waitUntil or
 * expectMessage, which keep idling the main looper until a dialog title or app state appears.
 * Failures are caused by renaming a served file with withoutOnServer. When a test needs the
 * catalog without a request, loadStore feeds store.json straight to the app. Started intents are
 * read with nextStarted, one per click.
 */
package com.apps.hindi.motiv

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import com.apps.hindi.motiv.data.AppData
import com.apps.hindi.motiv.data.BookData
import com.apps.hindi.motiv.data.CategoryData
import com.apps.hindi.motiv.dialog.ReadSettingsDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The jobs that reach the store's servers; the stand-in server is up during the tests. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    /**
     * A relative path, so it resolves only when the working directory holds the stubs folder.
     */
    private val serverRoot = File("stubs/server/root")

    /**
     * Parses the server's store.json from disk and hands it to loadStoreJSON, so the catalog is in
     * place at once with no request.
     */
    private fun loadStore() = app().loadStoreJSON(JSONObject(File(serverRoot, "hi-books-store/store.json").readText()))

    /**
     * The title of the most recent alert dialog, or null when none has been shown.
     */
    private fun latestMessage() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title.toString() }

    /** Does action, then waits for a new message with this title. */
    private fun expectMessage(title: String, action: () -> Unit) {
        // The dialog seen before the action is kept so that an older message with the same title
        // cannot end the wait; the comparison is by identity.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        action()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() !== before && latestMessage() == title }
    }

    /** Runs block while the server's file or folder is moved away, so that requests for it fail. */
    private fun withoutOnServer(path: String, block: () -> Unit) {
        val file = File(serverRoot, path)
        val hidden = File(serverRoot, "$path.hidden")
        // Asserting the rename makes a wrong path fail the test instead of quietly testing
        // nothing; finally puts the file back even when block throws, so later tests find it.
        assertTrue(file.renameTo(hidden))
        try {
            block()
        } finally {
            hidden.renameTo(file)
        }
    }

    /**
     * Category rows get a # prefix so headers and items can be told apart in one list of strings,
     * for example #प्रेरणा.
     */
    private fun rowTitles(list: ListView) = (0 until list.adapter.count).map {
        when (val row = list.adapter.getItem(it)) {
            is CategoryData -> "#" + row.title
            is BookData -> row.title
            is AppData -> row.title
            else -> row.toString()
        }
    }

    @Test
    fun homeShowsTheCatalogShelfFirstAndOpensEachScreen() {
        val home = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // Waiting for version 7 ties the list below to the catalog from the server rather than to
        // any earlier state.
        waitUntil { app().storeData.version == 7 }
        val list = home.findViewById<ListView>(R.id.launch_store_list)
        val titles = rowTitles(list)
        // The shelf category and its packaged book come first, then the catalog's categories, and
        // the apps section closes the list.
        assertEquals(listOf("#आपकी लाइब्रेरी", "छोटे कदम, बड़ी मंज़िल", "#प्रेरणा"), titles.take(3))
        assertEquals(listOf("#Our Games", "Ludo Classic", "Hindi Calendar"), titles.takeLast(3))
        assertTrue(File(home.filesDir, LaunchActivity.STORE_FILE).exists())
        assertTrue(prefs().getLong("AppLastOpenedDate", 0) > 0)

        // Row 1 is the shelved packaged book, so it opens the reader directly. A catalog book not
        // on the shelf opens the preview and becomes app().bookData, and an app row opens a store
        // page for that app.
        list.performItemClick(null, 1, 1)
        val reader = home.nextStarted()!!
        assertEquals(BookReaderActivity::class.java.name, reader.component!!.className)
        assertEquals(9008, reader.getIntExtra("BookId", 0))
        list.performItemClick(null, titles.indexOf("मन की शांति"), 0)
        assertEquals(BookPreviewActivity::class.java.name, home.nextStarted()!!.component!!.className)
        assertEquals(9101, app().bookData!!.id)
        list.performItemClick(null, titles.indexOf("Ludo Classic"), 0)
        assertTrue(home.nextStarted()!!.data.toString().endsWith("id=com.whiture.apps.ludoorg"))

        // nextStarted removes each intent as it reads it, so every assertion sees the intent
        // started by the click just before.
        home.findViewById<TextView>(R.id.launch_search_text).text = "शांति"
        home.click(R.id.launch_search_btn)
        assertEquals("शांति", home.nextStarted()!!.getStringExtra("KEYWORD"))
        val screens = mapOf(R.id.launch_continue_btn to BookReaderActivity::class.java,
            R.id.launch_bookmarks_btn to BookmarkActivity::class.java, R.id.launch_more_apps_btn to PromotionalActivity::class.java)
        for ((button, screen) in screens) {
            home.click(button)
            assertEquals(screen.name, home.nextStarted()!!.component!!.className)
        }
    }

    @Test
    fun homeShowsTheSavedCatalogBeforeTheServerAnswers() {
        // The saved copy gets version 5 and the server's file is hidden, so a version of 5 can
        // only come from the saved file.
        val saved = JSONObject(File(serverRoot, "hi-books-store/store.json").readText()).put("version", 5)
        File(app().filesDir, LaunchActivity.STORE_FILE).writeText(saved.toString())
        withoutOnServer("hi-books-store/store.json") {
            val home = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
            // The sleep and idle give the failing request time to finish before the check, so the
            // saved catalog must have stayed in use.
            Thread.sleep(500)
            idle()
            assertEquals(5, app().storeData.version)
            assertTrue(home.findViewById<ListView>(R.id.launch_store_list).adapter.count > 0)
        }
    }

    @Test
    fun storeSearchListsEachBookOnceAndOpensIt() {
        // Shelving the packaged book before loading the store makes 9008 both a shelf book and a
        // catalog book.
        app().addPackagedBookToShelf()
        loadStore()
        fun search(keyword: String) = Robolectric.buildActivity(StoreSearchActivity::class.java,
            Intent(app(), StoreSearchActivity::class.java).putExtra("KEYWORD", keyword)).setup().get()

        val byTag = search("आदतें")
        val list = byTag.findViewById<ListView>(R.id.book_store_search_list)
        // The tag matches two books. 9008, though on the shelf and in the catalog, is still one
        // row; as a shelf book it opens the reader, while the other row opens the preview.
        assertEquals(2, list.adapter.count)
        list.performItemClick(null, 0, 0)
        val reader = byTag.nextStarted()!!
        assertEquals(BookReaderActivity::class.java.name, reader.component!!.className)
        assertEquals(9008, reader.getIntExtra("BookId", 0))
        list.performItemClick(null, 1, 0)
        assertEquals(BookPreviewActivity::class.java.name, byTag.nextStarted()!!.component!!.className)

        // A keyword that matches nothing shows the not-available text, and the toolbar's back
        // arrow then finishes the screen.
        val none = search("xyzzy")
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.book_store_search_not_available_text).visibility)
        none.tapBackArrow(R.id.book_store_search_toolbar)
        assertTrue(none.isFinishing)
    }

    @Test
    fun previewDownloadsTheBookShelvesItAndOpensIt() {
        loadStore()
        // Selects catalog book 9101 before the preview starts, and the preview reads its author
        // and size from it.
        app().setBookData(9101)
        val preview = Robolectric.buildActivity(BookPreviewActivity::class.java).setup().get()
        assertEquals("सुधा वर्मा", preview.findViewById<TextView>(R.id.book_preview_author_text).text)
        assertEquals("4KB", preview.findViewById<TextView>(R.id.book_preview_book_size).text)

        // The download runs off the main thread, and the Download finished dialog marks its end.
        expectMessage("Download finished") { preview.click(R.id.book_preview_download_btn) }
        assertTrue(File(preview.filesDir, "9101/section1.bml").exists())
        // The new entry goes at the end of StoreShelfBooks, and the first category, the shelf
        // shown first on the home screen, gains the book exactly once.
        assertTrue(prefs().getString("StoreShelfBooks", "")!!.endsWith("9101~1~1~0~0~2~0~false"))
        assertEquals(1, app().storeData.categories[0].pageData.count { (it as BookData).id == 9101 })

        // The dialog's positive button starts the reader on the downloaded book, whose first page
        // is then drawn.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val reader = openReader(preview.nextStarted()!!)
        assertTrue(reader.shownTexts().contains("साँस की ओर लौटना"))
    }

    @Test
    fun failedDownloadReportsAndChangesNothing() {
        loadStore()
        app().setBookData(9103)
        // The shelf string is read before the attempt, to show that the failed download leaves it
        // unchanged and leaves no book folder behind.
        val shelf = prefs().getString("StoreShelfBooks", "")
        val preview = Robolectric.buildActivity(BookPreviewActivity::class.java).setup().get()
        expectMessage("Download failed") { preview.click(R.id.book_preview_download_btn) }
        assertFalse(File(preview.filesDir, "9103").exists())
        assertEquals(shelf, prefs().getString("StoreShelfBooks", ""))

        preview.tapBackArrow(R.id.book_preview_toolbar)
        assertTrue(preview.isFinishing)
    }

    @Test
    fun readerDownloadsFontsThemesAndAChosenBackground() {
        val reader = openReader()
        // Each menu download is awaited through its message, then a file it should have written is
        // checked.
        expectMessage("Download finished") { reader.click(R.id.navMenuDownloadFonts) }
        assertTrue(File(reader.filesDir, "DejaVuSerif.ttf").exists())
        expectMessage("Download finished") { reader.click(R.id.navMenuDownloadThemes) }
        assertTrue(File(reader.filesDir, "bg_sepia.png").exists())

        // With the green background gone from the server and from local files, choosing Green
        // needs a download; the download fails and the page keeps its plain white background.
        withoutOnServer("aesthetics/bg_green") {
            File(reader.filesDir, "bg_green.png").delete()
            reader.click(R.id.readerMenuTools)
            val tools = ShadowDialog.getLatestDialog().window!!.decorView
            expectMessage("Download failed") { tools.all(RadioButton::class.java).first { it.text == "Green" }.performClick() }
            assertEquals(Color.WHITE, (reader.findViewById<View>(R.id.pageRootLayout).background as ColorDrawable).color)
        }
        // Deleting the local dark grey image forces a download that succeeds, after which the page
        // background is a bitmap.
        File(reader.filesDir, "bg_dark_grey.png").delete()
        reader.click(R.id.readerMenuTools)
        val tools = (ShadowDialog.getLatestDialog() as ReadSettingsDialog).window!!.decorView
        expectMessage("Download finished") { tools.all(RadioButton::class.java).first { it.text == "DarkGrey" }.performClick() }
        assertTrue(reader.findViewById<View>(R.id.pageRootLayout).background is BitmapDrawable)
    }

    @Test
    fun otherAppsAreListedAndOpenTheirStorePage() {
        val promo = Robolectric.buildActivity(PromotionalActivity::class.java).setup().get()
        val list = promo.findViewById<ListView>(R.id.list_promotional)
        waitUntil { list.adapter != null }
        // Five rows, headers included: row 0 is the Games header, which starts nothing when
        // tapped, and row 3 opens a store page.
        assertEquals(5, list.adapter.count)
        assertEquals("Games", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.promoTitle).text)
        assertEquals("Ludo Classic", list.adapter.getView(1, null, list).findViewById<TextView>(R.id.appTitle).text)
        list.performItemClick(null, 0, 0)
        assertEquals(null, promo.nextStarted())
        list.performItemClick(null, 3, 3)
        assertTrue(promo.nextStarted()!!.data.toString().endsWith("id=com.whiture.apps.hindi.calendar"))
    }

    @Test
    fun otherAppsAnsweredWhilePausedShowOnResume() {
        val screen = Robolectric.buildActivity(PromotionalActivity::class.java).setup()
        val loading = ShadowDialog.getLatestDialog()
        // Pausing before the answer arrives and idling while paused lets the answer come in then;
        // on resume the list fills and the loading dialog is gone.
        screen.pause()
        Thread.sleep(1000)
        idle()
        screen.resume()
        waitUntil { screen.get().findViewById<ListView>(R.id.list_promotional).adapter != null }
        assertFalse(loading.isShowing)
    }

    @Test
    fun otherAppsWithoutAnAnswerSayInternetIssueAndClose() {
        // With the app list missing, the screen reports Internet Issue, and its OK button closes
        // the screen.
        withoutOnServer("promo/promo_apps_en.json") {
            val promo = Robolectric.buildActivity(PromotionalActivity::class.java).setup().get()
            waitUntil { latestMessage() == "Internet Issue" }
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            assertTrue(promo.isFinishing)
        }
    }

    @Test
    fun htmlPageLoadsWhatItsExtrasName() {
        fun open(vararg extras: Pair<String, String>): HTMLActivity {
            val intent = Intent(app(), HTMLActivity::class.java)
            extras.forEach { intent.putExtra(it.first, it.second) }
            return Robolectric.buildActivity(HTMLActivity::class.java, intent).setup().get()
        }
        fun HTMLActivity.loaded() = shadowOf(findViewById<WebView>(R.id.web_view_html)).lastLoadedUrl
        // HTML_ASSETS names a file under android_asset. url is loaded as given, img_url does not
        // change the page, and notif_url is loaded too.
        assertEquals("file:///android_asset/about.html", open("HTML_ASSETS" to "about.html").loaded())
        assertEquals("https://promo.example/promo/page.html",
            open("url" to "https://promo.example/promo/page.html", "img_url" to "https://promo.example/promo/ludo.png").loaded())
        assertEquals("https://promo.example/n.html", open("notif_url" to "https://promo.example/n.html").loaded())

        // With no extras there is nothing to load, so an alert shows and its OK button closes the
        // screen.
        val none = open()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(none.isFinishing)
    }
}
