/*
 * Drives the book reader under Robolectric through the TestSupport helpers. Each test opens
 * BookReaderActivity with openReader, either with no extras or at a place built by readerIntent.
 * It then turns pages with drags, taps menu items or reads what the shown page draws. Position is
 * checked through sectionId, chapterId and the headings found in shownTexts. App state and
 * preferences start fresh in each test, so a plain openReader starts at the book's beginning
 * unless the test saved a place first.
 */
package com.apps.hindi.motiv

import android.content.pm.ActivityInfo
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import com.apps.hindi.motiv.data.BookData
import com.apps.hindi.motiv.view.NavMenuAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReaderTest {

    @Test
    fun firstRunShowsTourThenFirstPageOfPackagedBook() {
        // tour = true leaves PrefUserShownGesturesHelp unset, so a dialog comes up first and no
        // chapter is loaded until it is dismissed; the idle after dismissing lets the first page
        // load.
        val reader = openReader(tour = true)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(null, reader.chapter)

        ShadowDialog.getLatestDialog().dismiss()
        idle()

        assertEquals(1, reader.sectionId)
        assertEquals(1, reader.chapterId)
        val texts = reader.shownTexts()
        assertTrue(texts.contains("समय का मूल्य"))
    }

    @Test
    fun extrasOpenThatChapter() {
        // The extras name book 9008, section 2, chapter 2 and page 0, and that chapter is shown at
        // once instead of the first one.
        val reader = openReader(readerIntent(9008, 2, 2))
        assertTrue(reader.shownTexts().contains("धैर्य का फल"))
    }

    @Test
    fun pagesTurnAcrossChaptersAndSections() {
        val reader = openReader()
        // Worked count: from page 0 the short drag goes to page 1, and pages - 1 more swipes make
        // pages moves in all, one past the last page, which is the first page of chapter 2.
        val pages = reader.chapter!!.pages.size
        assertTrue("chapter 1 spans pages", pages >= 2)
        reader.drag(250f, -30f)                    // a short drag on the right half
        assertEquals(reader.chapter!!.pages[1], reader.shownPage())
        repeat(pages - 1) { reader.swipeToNext() }
        assertEquals(2, reader.chapterId)
        assertTrue(reader.shownTexts().contains("छोटे कदमों की ताक़त"))

        // Swiping once per page of chapter 2 runs past its end into section 2, chapter 1, so page
        // turns cross a section boundary too.
        repeat(reader.chapter!!.pages.size) { reader.swipeToNext() }
        assertEquals(2, reader.sectionId)
        assertEquals(1, reader.chapterId)
        assertTrue(reader.shownTexts().contains("असफलता से सीख"))

        // Going back from the first page of a section lands on the last page of the previous
        // chapter, not on its first page.
        reader.drag(50f, 30f)                      // a short drag on the left half
        assertEquals(1, reader.sectionId)
        assertEquals(2, reader.chapterId)
        assertEquals(reader.chapter!!.pages.last(), reader.shownPage())
    }

    @Test
    fun toastsAtTheBooksTwoEnds() {
        val reader = openReader()
        // A plain openReader starts on the first page, so turning back has nowhere to go and only
        // the toast appears.
        reader.swipeToPrevious()
        assertEquals("You are at beginning of the book", ShadowToast.getTextOfLatestToast())

        val end = openReader(readerIntent(9008, 2, 2))
        // Section 2, chapter 2 is the book's last chapter, so swiping once per page walks off its
        // end.
        repeat(end.chapter!!.pages.size) { end.swipeToNext() }
        assertEquals("You are at end of the book", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun drawerListsChaptersAndOpensTheTappedOne() {
        // bookData is set before opening so the drawer can show its published year, while the
        // drawer title still matches the book's own title.
        app().bookData = BookData(id = 9008, published = "2021")
        val reader = openReader()
        assertEquals("छोटे कदम, बड़ी मंज़िल", reader.findViewById<TextView>(R.id.navDrawerTitleTxt).text)
        assertEquals("2021", reader.findViewById<TextView>(R.id.navDrawerYearTxt).text)
        val list = reader.findViewById<ExpandableListView>(R.id.navDrawerList)
        val adapter = reader.navMenuAdapter!!
        // There are two groups, one per section; child (0, 1) is section 1, chapter 2.
        assertEquals(2, adapter.groupCount)
        assertEquals("छोटे कदमों की ताक़त", adapter.getChild(0, 1))

        // The list is clicked by flat position, so the packed group and child pair is converted
        // first.
        val position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1))
        list.performItemClick(null, position, 0)
        idle()

        assertEquals(2, reader.chapterId)
        assertTrue(reader.shownTexts().contains("छोटे कदमों की ताक़त"))
        // After the tap the adapter marks only the opened chapter as current.
        assertTrue(adapter.isCurrent(0, 1))
        assertFalse(adapter.isCurrent(0, 0))
    }

    @Test
    fun rotateRelaysAndLastReadReopensInThatOrientation() {
        val reader = openReader(readerIntent(9008, 1, 2))
        // Rotating switches to landscape and lays out the same chapter again instead of going back
        // to the book's start.
        reader.click(R.id.readerMenuRotate)
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.requestedOrientation)
        assertTrue(reader.shownTexts().contains("छोटे कदमों की ताक़त"))

        // After back, the Last Read item starts a reader intent that carries chapter 2 and a true
        // ScreenOrientation flag, and opening with that intent restores landscape.
        reader.onBackPressed()
        reader.click(R.id.navMenuLastRead)
        val intent = reader.nextStarted()!!
        assertEquals(2, intent.getIntExtra("ChapterId", 0))
        assertTrue(intent.getBooleanExtra("ScreenOrientation", false))

        val reopened = openReader(intent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reopened.requestedOrientation)
        assertEquals(2, reopened.chapterId)
    }

    @Test
    fun savedPositionFollowsTheReader() {
        val reader = openReader()
        repeat(reader.chapter!!.pages.size) { reader.swipeToNext() }
        reader.onBackPressed()
        assertEquals(2, prefs().getInt("LastReadChapterId", 0))
        // The shelf entry starts with 9008 followed by 1~2~0, the section, chapter and page
        // reached: pages swipes from page 0 end on page 0 of chapter 2.
        assertTrue(prefs().getString("StoreShelfBooks", "")!!.startsWith("9008~1~2~0~"))

        // With no extras, the reader reopens at the saved place instead of the beginning.
        val reopened = openReader()
        assertEquals(2, reopened.chapterId)
        assertTrue(reopened.shownTexts().contains("छोटे कदमों की ताक़त"))
    }

    @Test
    fun missingSectionFileHidesLoadingAndSaysSo() {
        // Book 9102 gets only its JSON copied from the server's files, so the section it is asked
        // to open has no file on disk.
        val book = File(app().filesDir, "9102").apply { mkdirs() }
        File("stubs/server/root/hi-books-store/9102/9102.json").copyTo(File(book, "9102.json"))
        val reader = openReader(readerIntent(9102, 2, 1))
        assertEquals(View.GONE, reader.findViewById<View>(R.id.loadingLayout).visibility)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    /**
     * The page held by the PaperView that the animator currently shows.
     */
    private fun BookReaderActivity.shownPage() =
        (findViewById<android.widget.ViewAnimator>(R.id.pageAnimator).currentView as com.apps.hindi.motiv.view.PaperView).currentPage
}
