/*
 * Paginates one BMLChapter into a ChapterVO of PageVO pages. processChapter resets the shared
 * state, then sends the heading, title, description and each content tag through addText or
 * addLines. Those break the text with breakLines and hand every line to add, which closes a page
 * when the next command would overflow it. fontSizeOf and scaledImageHeight are shared with
 * RenderingEngine, so pages are drawn with the same heights they were measured with. The state
 * lives in fields, so one instance handles one chapter at a time.
 */
package com.apps.hindi.motiv.reader.utils

import android.graphics.BitmapFactory
import android.graphics.Paint
import com.apps.hindi.motiv.CommandType
import com.apps.hindi.motiv.reader.data.BMLChapter
import com.apps.hindi.motiv.reader.data.BMLHeader
import com.apps.hindi.motiv.reader.data.BMLImg
import com.apps.hindi.motiv.reader.data.BMLPara
import com.apps.hindi.motiv.reader.data.BMLParaNewLine
import com.apps.hindi.motiv.reader.data.ChapterVO
import com.apps.hindi.motiv.reader.data.PageVO

/**
 * Lays a parsed chapter out into pages of one-line commands that fit contentWidth x
 * contentHeight. Each line is measured with the paint at its kind's font size (see fontSizeOf) and
 * takes that size plus lineSpace; an image takes its scaled height plus lineSpace.
 */
class ProcessingEngine(
    private val paint: Paint,
    private val contentWidth: Float,
    private val contentHeight: Float,
    private val pageHeaderFontSize: Float,
    private val titleFontSize: Float,
    private val headerFontSize: Float,
    private val paraFontSize: Float,
    private val lineSpace: Float
) {
    private lateinit var chapterVO: ChapterVO
    private var page = PageVO()
    private var usedHeight = 0f

    fun processChapter(chapter: BMLChapter, imgRootPath: String): ChapterVO {
        // Fresh state on every call, so one engine can process chapters one after another.
        chapterVO = ChapterVO()
        page = PageVO()
        usedHeight = 0f

        addText(CommandType.ChapterPageHeading, chapter.pageHeading)
        addText(CommandType.ChapterTitle, chapter.title)
        addText(CommandType.ChapterDesc, chapter.description)
        for (tag in chapter.contents) {
            when (tag) {
                is BMLHeader -> addText(CommandType.Header1, tag.header)
                is BMLPara -> addLines(CommandType.Paragraph, tag.paraText)
                is BMLParaNewLine -> addLines(CommandType.NewLine, tag.paraText)
                is BMLImg -> {
                    val path = imgRootPath + tag.imgUrl
                    // An image is a single command whose script is its full path. Its height is
                    // the image scaled to contentWidth; an unreadable file takes only lineSpace.
                    add(CommandType.Image, path, scaledImageHeight(path, contentWidth) + lineSpace)
                    addText(CommandType.ImageCR, tag.copyRightReference)
                }
            }
        }
        // The last page is kept when it holds anything. A chapter with no content at all still
        // gets one empty page, so it never has zero pages.
        if (page.commands.isNotEmpty() || chapterVO.pages.isEmpty()) {
            chapterVO.pages += page
        }
        return chapterVO
    }

    /** Lines of a title, heading or note; an empty one takes no room. */
    private fun addText(type: CommandType, text: String) {
        if (text.isNotBlank()) addLines(type, text)
    }

    /** Lines of body text; an empty one stays as a blank line. */
    private fun addLines(type: CommandType, text: String) {
        val size = fontSizeOf(type, pageHeaderFontSize, titleFontSize, headerFontSize, paraFontSize)
        // Set before breaking, because breakLines measures with the paint's current size.
        paint.textSize = size
        for (line in breakLines(paint, text.trim(), contentWidth)) {
            add(type, line, size + lineSpace)
        }
    }

    /** A command that does not fit below what the page holds starts the next page. */
    private fun add(type: CommandType, script: String, height: Float) {
        // Example: with contentHeight 100, lines of size 20 and lineSpace 5 take 25 each. Four
        // lines fill exactly 100 and fit; a fifth would reach 125, so it opens a new page. A
        // command on an empty page is kept even when it is taller than the page, so an oversized
        // image gets a page to itself.
        if (usedHeight + height > contentHeight && page.commands.isNotEmpty()) {
            chapterVO.pages += page
            page = PageVO()
            usedHeight = 0f
        }
        page.addCommand(script, type)
        usedHeight += height
    }

    companion object {
        /** The font size each kind of command is measured and drawn at. */
        fun fontSizeOf(type: CommandType, pageHeadingSize: Float, titleSize: Float, headerSize: Float, textSize: Float): Float {
            return when (type) {
                CommandType.ChapterTitle -> titleSize
                CommandType.Header1, CommandType.Header2, CommandType.Header3 -> headerSize
                CommandType.ChapterPageHeading, CommandType.ImageCR -> pageHeadingSize
                else -> textSize
            }
        }

        /**
         * Breaks text into lines no wider than width at the paint's current size, between words
         * where it can and inside a word only when the word alone is too wide. A line that ends
         * between words keeps its space, so that the lines joined give the text back.
         */
        fun breakLines(paint: Paint, text: String, width: Float): List<String> {
            val lines = mutableListOf<String>()
            var line = ""
            for ((i, word) in text.split(' ').withIndex()) {
                // The first word always starts the line, whatever its width.
                val candidate = if (i == 0) word else "$line $word"
                if (i == 0 || paint.measureText(candidate) <= width) {
                    line = candidate
                    continue
                }
                // The finished line keeps a trailing space. For example, if "ab cd" is too wide
                // for one line, it gives "ab " and "cd".
                lines += "$line "
                line = word
                // To split a word that is too wide, count starts one below the word's length and
                // shrinks until the prefix fits, but never below 1. Each piece therefore has at
                // least one character, and the loop always moves forward. Example: if only three
                // letters of "abcdef" fit, "abc" is emitted and "def" goes on.
                while (line.length > 1 && paint.measureText(line) > width) {
                    var count = line.length - 1
                    while (count > 1 && paint.measureText(line, 0, count) > width) count--
                    lines += line.substring(0, count)
                    line = line.substring(count)
                }
            }
            // The last line is always added, so an empty text gives one empty line.
            lines += line
            return lines
        }

        /** The height of the image at path drawn contentWidth wide; 0 when it cannot be read. */
        fun scaledImageHeight(path: String, contentWidth: Float): Float {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, options)
            // With inJustDecodeBounds set, only the size is read, and an unreadable file leaves
            // the sizes non-positive. Example: a 600 x 400 image at contentWidth 300 gives 300 *
            // 400 / 600 = 200.
            if (options.outWidth <= 0 || options.outHeight <= 0) return 0f
            return contentWidth * options.outHeight / options.outWidth
        }
    }
}
