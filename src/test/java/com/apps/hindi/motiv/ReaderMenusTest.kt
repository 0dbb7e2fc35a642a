/*
 * Robolectric tests of the reader's menu and drawer actions: bookmarking the page, opening the
 * bookmark screen, and searching the book and opening a hit. Also covered are the reading-tools
 * dialog for size, face, background and brightness, resetting settings, and the help and outside
 * links. Dialogs are driven through their buttons, and started activities are read back as
 * intents.
 */
package com.apps.hindi.motiv

import android.app.AlertDialog
import android.app.AppOpsManager
import android.os.Process
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.WindowManager
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import com.apps.hindi.motiv.dialog.CustomDialog
import com.apps.hindi.motiv.dialog.HelpUsDialog
import com.apps.hindi.motiv.dialog.ReadSettingsDialog
import com.apps.hindi.motiv.dialog.SearchDialog
import com.apps.hindi.motiv.reader.data.TextElement
import com.apps.hindi.motiv.view.PaperView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ReaderMenusTest {

    /**
     * Text of the most recent alert, used for the confirmation shown after an action.
     */
    private fun latestMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun bookmarkThisPageStoresAnElevenFieldRecord() {
        val reader = openReader()
        reader.click(R.id.readerMenuBookmark)

        // A bookmark made by the reader uses the eleven-field form that BookmarkData reads.
        val fields = prefs().getString("PrefBookmarks", "")!!.split("~")
        assertEquals(11, fields.size)
        // Opened at book 9008, section 1, chapter 1 and page 0, with background 1, font size 2,
        // face 0 and no orientation flag; the section title carries its full heading.
        assertEquals(listOf("9008", "1", "भाग एक: शुरुआत", "1", "समय का मूल्य", "0", "1", "2", "0", "false"), fields.take(10))
        assertTrue(fields[10].startsWith("हर सुबह हमें चौबीस घंटे"))
        // The content field is the page text cut to 255 characters.
        assertEquals(255, fields[10].length)
        assertEquals("The page has been added to your favorites list.", latestMessage())
    }

    @Test
    fun bookmarksScreenOpensFromTheDrawer() {
        val reader = openReader()
        reader.click(R.id.navMenuBookmark)
        assertEquals(BookmarkActivity::class.java.name, reader.nextStarted()!!.component!!.className)
    }

    @Test
    fun searchInTheBookListsHitsAndOpensTheChapter() {
        val reader = openReader()
        reader.click(R.id.readerMenuSearch)
        // Typing a keyword and pressing Search starts BookSearchActivity for the current book.
        val dialog = ShadowDialog.getLatestDialog() as SearchDialog
        dialog.window!!.decorView.all(EditText::class.java).single().setText("गाँव")
        dialog.press("Search")
        val searchIntent = reader.nextStarted()!!
        assertEquals(9008, searchIntent.getIntExtra("BOOK_ID", 0))

        // The started intent is replayed to build the search screen it asks for.
        val search = Robolectric.buildActivity(BookSearchActivity::class.java, searchIntent).setup().get()
        idle()
        val list = search.findViewById<ListView>(R.id.book_search_list)
        // Two chapters hold the keyword; the second row belongs to section 2, chapter 2.
        assertEquals(2, list.adapter.count)
        val row = list.adapter.getView(1, null, list)
        assertEquals("भाग दो: सफ़र", row.findViewById<TextView>(R.id.fragment_section_title).text)
        assertEquals("धैर्य का फल", row.findViewById<TextView>(R.id.fragment_chapter_title).text)

        // Clicking a hit opens the reader at that hit's book, section and chapter.
        list.performItemClick(row, 1, 1)
        val open = search.nextStarted()!!
        assertEquals(listOf(9008, 2, 2), listOf("BookId", "SectionId", "ChapterId").map { open.getIntExtra(it, 0) })
    }

    @Test
    fun searchWithNoHitSaysSo() {
        val intent = Intent(app(), BookSearchActivity::class.java).putExtra("BOOK_ID", 9008).putExtra("KEYWORD", "xyzzy")
        val search = Robolectric.buildActivity(BookSearchActivity::class.java, intent).setup().get()
        idle()
        assertEquals(0, search.findViewById<ListView>(R.id.book_search_list).adapter.count)
        // With no hit the list is empty and the not-available text tells the user so.
        assertEquals("No results found!..", search.findViewById<TextView>(R.id.book_search_not_available_text).text)
        search.tapBackArrow(R.id.book_search_toolbar)
        assertTrue(search.isFinishing)
    }

    @Test
    fun readingToolsChangeSizeFaceBackgroundAndBrightness() {
        val reader = openReader(readerIntent(9008, 1, 1, 1))
        reader.click(R.id.readerMenuTools)
        val dialog = ShadowDialog.getLatestDialog() as ReadSettingsDialog
        val choices = dialog.window!!.decorView.all(RadioButton::class.java)
        // The dialog opens with the current size already ticked.
        assertTrue(choices.first { it.text == "Medium" }.isChecked)

        choices.first { it.text == "Very large" }.performClick()
        idle()
        // Very large gives a physical size of 24, and the chapter is laid out again with the left
        // page showing its first page.
        assertEquals(24f, reader.physicalFontSize)
        assertEquals(reader.chapter!!.pages[0], reader.findViewById<PaperView>(R.id.leftPage).currentPage)

        choices.first { it.text == "DejaVuSerif" }.performClick()
        idle()
        // Choosing a face swaps the paint's typeface away from the default.
        assertNotEquals(Typeface.DEFAULT, reader.paint.typeface)

        choices.first { it.text == "Night" }.performClick()
        val root = reader.findViewById<android.view.View>(R.id.pageRootLayout)
        // Night paints the page root black and draws the text in white.
        assertEquals(Color.BLACK, (root.background as ColorDrawable).color)
        reader.shownTexts()
        val page = reader.findViewById<PaperView>(R.id.leftPage).currentPage!!
        assertTrue(page.graphicElements.filterIsInstance<TextElement>().any { it.color == Color.WHITE })

        val bar = dialog.window!!.decorView.all(SeekBar::class.java).single()
        val listener = shadowOf(bar).onSeekBarChangeListener
        // The listener is called directly, as a drag would call it; brightness is applied only
        // when the touch stops.
        listener.onProgressChanged(bar, 51, true)
        listener.onStopTrackingTouch(bar)
        val windowRoot = ReflectionHelpers.callInstanceMethod<Any>(reader.window.decorView, "getViewRootImpl")
        // The window's own brightness attribute is read back: progress 51 gives 0.2.
        assertEquals(0.2f, ReflectionHelpers.getField<WindowManager.LayoutParams>(windowRoot, "mWindowAttributes").screenBrightness, 0.001f)

        val appOps = reader.getSystemService(AppOpsManager::class.java)
        // Once the write-settings permission is refused, stopping the touch again sends the user
        // to the system screen for granting it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), reader.packageName, AppOpsManager.MODE_ERRORED)
        listener.onStopTrackingTouch(bar)
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, reader.nextStarted()!!.action)
    }

    @Test
    fun resetSettingsYesResetsAndReopensNoChangesNothing() {
        // Starts from chapter 2 with font size 4 and background 2, so that a reset is visible.
        val reader = openReader(readerIntent(9008, 1, 2).putExtra("FontSize", 4).putExtra("BackgroundId", 2))
        reader.click(R.id.navMenuReset)
        (ShadowDialog.getLatestDialog() as CustomDialog).press("No")
        assertEquals(4, prefs().getInt("LastReadFontSize", 0))
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)

        reader.click(R.id.navMenuReset)
        val question = ShadowDialog.getLatestDialog() as CustomDialog
        // Yes stores font size 2 and chapter 1, then an alert asks to reopen the reader.
        question.press("Yes")
        assertTrue(!question.isShowing)
        assertEquals(2, prefs().getInt("LastReadFontSize", 0))
        assertEquals(1, prefs().getInt("LastReadChapterId", 0))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val reopen = reader.nextStarted()!!
        // The reopened reader starts at chapter 1, page 0, font size 2 and background 1.
        assertEquals(listOf(1, 0, 2, 1), listOf("ChapterId", "PageId", "FontSize", "BackgroundId").map { reopen.getIntExtra(it, -1) })
    }

    @Test
    fun helpRateMailFacebookMoreAppsAndHome() {
        val reader = openReader()
        reader.click(R.id.navMenuHelp)
        (ShadowDialog.getLatestDialog() as HelpUsDialog).press("Mail us")
        // Mail us starts a mail intent addressed to the feedback address.
        assertEquals("feedback@developer.example", reader.nextStarted()!!.data!!.schemeSpecificPart)

        reader.click(R.id.navMenuRating)
        // Rating opens the app's own page in the Play Store.
        assertEquals("https://play.google.com/store/apps/details?id=com.apps.hindi.motiv", reader.nextStarted()!!.data.toString())
        reader.click(R.id.navMenuMail)
        assertEquals(Intent.ACTION_SENDTO, reader.nextStarted()!!.action)
        reader.click(R.id.navMenuFacebook)
        assertEquals("https://www.facebook.com/examplereaderpage", reader.nextStarted()!!.data.toString())
        reader.click(R.id.navMenuMoreApps)
        // More apps opens a store search by publisher.
        assertTrue(reader.nextStarted()!!.data.toString().contains("pub:"))
        reader.click(R.id.navMenuHome)
        assertEquals(LaunchActivity::class.java.name, reader.nextStarted()!!.component!!.className)

        // With activity checking on, the mail intent finds no handler, so nothing is started.
        shadowOf(app()).checkActivities(true)      // no mail app takes the message
        reader.click(R.id.navMenuMail)
        assertEquals(null, reader.nextStarted())
    }
}
