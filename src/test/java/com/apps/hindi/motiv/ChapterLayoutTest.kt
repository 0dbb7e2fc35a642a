/*
 * Tests how BookParser picks one chapter out of a BML section file and turns its markers into
 * typed commands. Also tests how ProcessingEngine breaks text into lines and pages that fit the
 * given width and height, with a Robolectric Paint doing the measuring. PageLayout's mapping from
 * a stored number is checked last.
 */
package com.apps.hindi.motiv

import android.graphics.Paint
import com.apps.hindi.motiv.reader.data.BMLChapter
import com.apps.hindi.motiv.reader.data.BMLPara
import com.apps.hindi.motiv.reader.data.ChapterVO
import com.apps.hindi.motiv.reader.utils.BookParser
import com.apps.hindi.motiv.reader.utils.ProcessingEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChapterLayoutTest {
    private val paint = Paint()

    /**
     * The chapter is parsed from a temporary file, and "/books/7/" is the prefix images get. The
     * trailing numbers match those given to ProcessingEngine below, the last being the gap added
     * under each line.
     */
    private fun parse(bml: String, chapterId: Int, width: Float = 300f, height: Float = 400f): ChapterVO {
        val file = File.createTempFile("section", ".bml").apply { writeText(bml) }
        return BookParser(file.path, "/books/7/", app().assets)
            .loadChapter(false, chapterId, paint, width, height, 9f, 18f, 15f, 12f, 6f)
    }

    /**
     * Flattens all pages into "type:script" strings so that order and content compare in one list.
     */
    private fun ChapterVO.commands() = pages.flatMap { it.commands }.map { "${it.type}:${it.script}" }

    @Test
    fun parserTakesOnlyTheChosenChapterWithItsMarkers() {
        val bml = """
            ~~book~~Book
            ~~chapter~~1
            ~~title~~One
            ~~para
            first chapter text
            ~~chapter~~2
            ~~page_heading~~Running head
            ~~title~~Two
            ~~desc~~About two
            ~~header1~~Part
            ~~para
            opening line
            follow-on line
            ~~imgcr~~dropped note
            ~~img~~pic.png
            ~~imgcr~~kept note
            ~~chapter~~3
            ~~para
            third chapter text
        """.trimIndent()
        // The book marker is ignored. The first line after ~~para becomes a Paragraph and later
        // lines NewLine, a caption before any image is dropped, and image names get the path
        // prefix.
        assertEquals(
            listOf("ChapterPageHeading:Running head", "ChapterTitle:Two", "ChapterDesc:About two", "Header1:Part",
                "Paragraph:opening line", "NewLine:follow-on line", "Image:/books/7/pic.png", "ImageCR:kept note"),
            parse(bml, 2).commands()
        )
        assertEquals(listOf("ChapterTitle:One", "Paragraph:first chapter text"), parse(bml, 1).commands())
        assertEquals(listOf("Paragraph:third chapter text"), parse(bml, 3).commands())
    }

    @Test
    fun pagesFitAndKeepTheTextInOrder() {
        // 300 words on a 100 by 120 page must spill over more than two pages.
        val text = (1..300).joinToString(" ") { "शब्द$it" }
        val chapter = BMLChapter(1, title = "Title").apply { contents += BMLPara(text) }
        val vo = ProcessingEngine(paint, 100f, 120f, 9f, 18f, 15f, 12f, 6f).processChapter(chapter, "")

        assertTrue("a long paragraph spans pages", vo.pages.size > 2)
        for (page in vo.pages) {
            var height = 0f
            for (command in page.commands) {
                val size = ProcessingEngine.fontSizeOf(command.type, 9f, 18f, 15f, 12f)
                paint.textSize = size
                // Trailing spaces are left out of the measure, since a line may end in the space
                // before a break.
                assertTrue(paint.measureText(command.script.trimEnd()) <= 100f)
                // Each line takes its font size plus 6 of spacing, and the lines of a page must
                // add up to no more than its height.
                height += size + 6f
            }
            assertTrue(height <= 120f)
        }
        val paragraph = vo.pages.flatMap { it.commands }.filter { it.type == CommandType.Paragraph }
        // Joining the line scripts rebuilds the paragraph exactly, so breaking keeps the spaces
        // and loses no text.
        assertEquals(text, paragraph.joinToString("") { it.script })
    }

    @Test
    fun aWordWiderThanTheLineIsSplit() {
        paint.textSize = 12f
        // "ab " keeps its space, while "cdefghij", too wide for one line, is cut at the width into
        // "cdefg" and "hij".
        assertEquals(listOf("ab ", "cdefg", "hij"), ProcessingEngine.breakLines(paint, "ab cdefghij", 5f))
    }

    @Test
    fun pageLayoutOfStoredValue() {
        assertEquals(PageLayout.DarkGrey, PageLayout.of(3))
        assertEquals(PageLayout.Day, PageLayout.of(0))
        // A number with no layout gives null rather than a default.
        assertNull(PageLayout.of(7))
    }
}
