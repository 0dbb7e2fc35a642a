/*
 * Loads a single chapter of a marker-based text book, reading from app assets or a plain file, and
 * passes it to ProcessingEngine for layout. parse scans every line. Lines starting with "~~" are
 * markers, split into a name and a value. Content is forwarded to BookMLHandler only after the
 * chapter marker matching the requested number and before the next chapter marker.
 */
package com.apps.hindi.motiv.reader.utils

import android.content.res.AssetManager
import android.graphics.Paint
import com.apps.hindi.motiv.reader.data.BMLChapter
import com.apps.hindi.motiv.reader.data.ChapterVO
import com.apps.hindi.motiv.reader.handler.BookMLHandler
import java.io.File
import java.io.FileInputStream

class BookParser(private val bookURI: String, private val imgRootPath: String, private val assetManager: AssetManager) {

    /**
     * Sizes and the paint are not used in parsing; they only configure the ProcessingEngine that
     * turns the parsed BMLChapter into a ChapterVO.
     */
    fun loadChapter(
        packaged: Boolean, chapterId: Int, paint: Paint,
        contentWidth: Float, contentHeight: Float,
        pageHeaderFontSize: Float, titleFontSize: Float,
        headerFontSize: Float, paraFontSize: Float, lineSpace: Float
    ): ChapterVO {
        val chapter = parse(chapterId, packaged)
        val processingEngine = ProcessingEngine(
            paint, contentWidth, contentHeight, pageHeaderFontSize, titleFontSize,
            headerFontSize, paraFontSize, lineSpace
        )
        return processingEngine.processChapter(chapter, imgRootPath)
    }

    private fun parse(chapterId: Int, packaged: Boolean): BMLChapter {
        // When packaged is true, bookURI is an asset path; otherwise it is a filesystem path.
        val inputStream = if (packaged) assetManager.open(bookURI) else FileInputStream(File(bookURI))
        val handler = BookMLHandler(BMLChapter(chapterId))

        var doParse = false
        var isPara = false
        // The whole file is read into memory first, although scanning can stop early once the
        // wanted chapter ends.
        inputStream.bufferedReader().readLines().forEach {
            if (it.startsWith("~~")) {
                // For example, "~~title~~Intro" splits into ["", "title", "Intro"]. A marker
                // written without a value, such as "~~title", would throw
                // IndexOutOfBoundsException on split[2]; only "para" never reads it.
                val split = it.split("~~")
                // Unrecognised marker names are ignored.
                when (split[1]) {
                    "book" -> handler.startDocument(split[2])
                    "chapter" -> {
                        // Chapter markers whose value is not an integer are skipped.
                        split[2].toIntOrNull()?.let { chapterReceivedId ->
                            if (chapterReceivedId == chapterId) {
                                doParse = true
                                handler.startChapter(chapterId.toString())
                            } else if (doParse) {
                                handler.endChapter()
                                handler.endDocument()
                                // This is a non-local return out of parse through the inline
                                // forEach, ending the scan at the next chapter.
                                return handler.chapter
                            }
                        }
                    }
                    "title" -> {
                        if (doParse) {
                            handler.onTitle(split[2])
                        }
                    }
                    "desc" -> {
                        if (doParse) {
                            handler.onDesc(split[2])
                        }
                    }
                    "page_heading" -> {
                        if (doParse) {
                            handler.onPageHeading(split[2])
                        }
                    }
                    "header1" -> {
                        if (doParse) {
                            handler.onHeader1(split[2])
                        }
                    }
                    "header2" -> {
                        if (doParse) {
                            handler.onHeader2(split[2])
                        }
                    }
                    "header3" -> {
                        if (doParse) {
                            handler.onHeader3(split[2])
                        }
                    }
                    "para" -> {
                        // Unlike other markers, this flag is set even before the wanted chapter
                        // begins.
                        isPara = true
                    }
                    "img" -> {
                        if (doParse) {
                            handler.onImg(split[2])
                        }
                    }
                    "imgcr" -> {
                        if (doParse) {
                            handler.onImgCr(split[2])
                        }
                    }
                }
            } else {
                // Text lines outside the requested chapter are discarded.
                if (doParse) {
                    // For "~~para~~", then "A", then "B", this yields BMLPara("A") and then
                    // BMLParaNewLine("B").
                    if (isPara) {
                        handler.onPara(it)
                        // The para marker only applies to the next text line
                        isPara = false
                    } else {
                        handler.onParaLine(it)
                    }
                }
            }
        }
        // Reached when the chapter is last in the file, or never found; in that case only an empty
        // BMLChapter with the id is returned.
        handler.endDocument()
        return handler.chapter
    }
}
