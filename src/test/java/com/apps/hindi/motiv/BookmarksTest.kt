/*
 * Tests the bookmark store kept in the PrefBookmarks preference: records of "~"-separated fields
 * joined by "~~". BookmarkActivity lists them and opens or deletes one through a two-button
 * dialog. The reader's bookmark menu appends records under a size cap, and BookmarkData parses
 * them. The last test checks the in-book search reading files from app storage.
 */
package com.apps.hindi.motiv

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.apps.hindi.motiv.data.BookmarkData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BookmarksTest {
    /**
     * Eleven fields, as the assertions below read them: book id, section id, section title,
     * chapter id, chapter title, page id, background id, font size, font face, orientation and a
     * content excerpt.
     */
    private val first = "9008~1~भाग एक~1~समय का मूल्य~0~1~2~0~false~हर सुबह"
    private val second = "9008~2~भाग दो~2~धैर्य का फल~1~0~3~1~true~एक माली"
    private val third = "9101~1~ठहराव~2~शाम का सन्नाटा~0~1~2~0~false~सूरज ढलते"

    private fun openBookmarks(vararg records: String): BookmarkActivity {
        // Records are joined with the same "~~" separator that the code under test splits on.
        prefs().edit().putString("PrefBookmarks", records.joinToString("~~")).commit()
        return Robolectric.buildActivity(BookmarkActivity::class.java).setup().get()
    }

    /**
     * Clicking a row opens a dialog; its positive button opens the bookmark and its negative
     * button deletes it.
     */
    private fun BookmarkActivity.chooseRow(position: Int, answer: Int) {
        val list = findViewById<ListView>(R.id.bookmarks_list)
        list.performItemClick(null, position, 0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick()
        idle()
    }

    @Test
    fun storedBookmarkIsListedAndOpensTheReaderThere() {
        val screen = openBookmarks(second)
        val list = screen.findViewById<ListView>(R.id.bookmarks_list)
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals("धैर्य का फल", row.findViewById<TextView>(R.id.fragment_chapter_title).text)
        assertEquals("एक माली", row.findViewById<TextView>(R.id.fragment_book_content).text)

        screen.chooseRow(0, AlertDialog.BUTTON_POSITIVE)
        val open = screen.nextStarted()!!
        assertEquals(BookReaderActivity::class.java.name, open.component!!.className)
        // From the second record, book 9008, section 2, chapter 2, page 1 and font size 3 are
        // passed on, and its "true" orientation field arrives as ScreenOrientation.
        assertEquals(listOf(9008, 2, 2, 1, 3), listOf("BookId", "SectionId", "ChapterId", "PageId", "FontSize").map { open.getIntExtra(it, 0) })
        assertEquals(true, open.getBooleanExtra("ScreenOrientation", false))
    }

    @Test
    fun deleteRemovesFirstMiddleAndOnlyEntryWithTheirSeparators() {
        val screen = openBookmarks(first, second, third)
        // Deleting the middle record leaves exactly one "~~" between the other two, with no
        // doubled or trailing separator.
        screen.chooseRow(1, AlertDialog.BUTTON_NEGATIVE)
        assertEquals("$first~~$third", prefs().getString("PrefBookmarks", ""))
        assertEquals(2, screen.findViewById<ListView>(R.id.bookmarks_list).adapter.count)

        screen.chooseRow(0, AlertDialog.BUTTON_NEGATIVE)
        assertEquals(third, prefs().getString("PrefBookmarks", ""))

        screen.chooseRow(0, AlertDialog.BUTTON_NEGATIVE)
        // Removing the last record leaves an empty string and shows the empty-list text.
        assertEquals("", prefs().getString("PrefBookmarks", ""))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.bookmarks_not_available_text).visibility)
        screen.tapBackArrow(R.id.bookmarks_toolbar)
        assertEquals(true, screen.isFinishing)
    }

    @Test
    fun bookmarkingAppendsWithSeparatorAndCapsTheList() {
        val reader = openReader()
        // Stored after the reader opened, so the bookmark action appends to these two records as a
        // third.
        prefs().edit().putString("PrefBookmarks", "$first~~$second").commit()
        reader.click(R.id.readerMenuBookmark)
        val records = prefs().getString("PrefBookmarks", "")!!.split("~~")
        assertEquals(listOf(first, second), records.take(2))
        assertEquals(3, records.size)

        // With eleven records stored, a new bookmark drops the oldest. The list stays at eleven,
        // the remaining records shift down by one and the new 9008 record is last.
        prefs().edit().putString("PrefBookmarks", List(11) { third }.joinToString("~~")).commit()
        reader.click(R.id.readerMenuBookmark)
        val capped = prefs().getString("PrefBookmarks", "")!!.split("~~")
        assertEquals(11, capped.size)
        assertEquals(third, capped[9])
        assertEquals("9008", capped[10].substringBefore("~"))
    }

    @Test
    fun bookmarkDataReadsEightAndElevenFieldsAndIgnoresOtherCounts() {
        // The eight-field form has no titles or content: book, section, chapter, page, background,
        // font size, font face and orientation; "TRUE" is read as true.
        val eight = BookmarkData().apply { setData("9101~2~3~4~5~1~2~TRUE") }
        assertEquals(listOf(9101, 2, 3, 4, 5, 1, 2), listOf(eight.bookId, eight.sectionId, eight.chapterId, eight.pageId, eight.backgroundId, eight.fontSize, eight.fontFace))
        assertEquals(true, eight.orientation)

        val eleven = BookmarkData().apply { setData(second) }
        assertEquals(listOf("भाग दो", "धैर्य का फल", "एक माली"), listOf(eleven.sectionTitle, eleven.chapterTitle, eleven.content))
        assertEquals(listOf(2, 1, 0, 3, 1), listOf(eleven.chapterId, eleven.pageId, eleven.backgroundId, eleven.fontSize, eleven.fontFace))

        // With three fields nothing is read, so the defaults stay: -1 for book and 1 for section
        // and chapter. A non-numeric book id also leaves -1.
        val malformed = BookmarkData().apply { setData("9101~2~3") }
        assertEquals(listOf(-1, 1, 1), listOf(malformed.bookId, malformed.sectionId, malformed.chapterId))
        val badNumber = BookmarkData().apply { setData("x~2~3~4~5~1~2~false") }
        assertEquals(-1, badNumber.bookId)
    }

    @Test
    fun bookSearchTakesTheFirstMatchingLineOfEachChapter() {
        // Book 77 is written to app storage as its JSON metadata plus a section1.bml holding two
        // chapters.
        val folder = File(app().filesDir, "77").apply { mkdirs() }
        File(folder, "77.json").writeText("""{"title":"T","has_images":false,"sections":[{"id":1,"title":"S","chapters":["A","B"]}]}""")
        File(folder, "section1.bml").writeText(
            "~~chapter~~1\n~~title~~river title\n~~para\nno match here\nthe river runs\nthe river again\n" +
                "~~chapter~~2\n~~para\nby the river\n"
        )
        val intent = Intent(app(), BookSearchActivity::class.java).putExtra("BOOK_ID", 77).putExtra("KEYWORD", "river")
        val search = Robolectric.buildActivity(BookSearchActivity::class.java, intent).setup().get()
        idle()
        // Only body lines count, so the title line is skipped, and chapter 1 yields just its first
        // matching line.
        assertEquals(
            listOf("A:the river runs", "B:by the river"),
            search.searches.map { "${it.chapterTitle}:${it.lineContent}" }
        )
    }
}
