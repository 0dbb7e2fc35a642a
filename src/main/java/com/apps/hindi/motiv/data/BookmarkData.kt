/*
 * Holds a reading position and display settings that setData parses from a saved '~'-separated
 * string and setValuesToIntent passes on as Intent extras.
 */
package com.apps.hindi.motiv.data

import android.content.Intent

class BookmarkData {
    /**
     * Stays -1 when no parsed string gives a numeric book id.
     */
    var bookId = -1
    var sectionId = 1
    var sectionTitle = ""
    var chapterId = 1
    var chapterTitle = ""
    var pageId = 1
    var backgroundId = 0
    var fontSize = 0
    var fontFace = 0
    var orientation = false
    var content = ""

    /**
     * Only the ids, display settings and orientation are sent; sectionTitle, chapterTitle and
     * content are not.
     */
    fun setValuesToIntent(intent: Intent) {
        intent.putExtra("BookId", bookId)
        intent.putExtra("SectionId", sectionId)
        intent.putExtra("ChapterId", chapterId)
        intent.putExtra("PageId", pageId)
        intent.putExtra("BackgroundId", backgroundId)
        intent.putExtra("FontSize", fontSize)
        intent.putExtra("FontFace", fontFace)
        intent.putExtra("ScreenOrientation", orientation)
    }

    // The stored bookmark is '~'-separated with either 8 fields (no titles or content) or 11 fields.
    fun setData(pref: String) {
        // For example, "3~2~5~1~0~18~1~true" splits into 8 parts.
        val values = pref.split("~")
        // Any other part count leaves every field unchanged.
        when (values.size) {
            8 -> {
                // A non-numeric part keeps the field's current value instead of throwing.
                values[0].toIntOrNull()?.let {
                    bookId = it
                }
                values[1].toIntOrNull()?.let {
                    sectionId = it
                }
                values[2].toIntOrNull()?.let {
                    chapterId = it
                }
                values[3].toIntOrNull()?.let {
                    pageId = it
                }
                values[4].toIntOrNull()?.let {
                    backgroundId = it
                }
                values[5].toIntOrNull()?.let {
                    fontSize = it
                }
                values[6].toIntOrNull()?.let {
                    fontFace = it
                }
                // Gives true only for "true" in any letter case; any other text gives false.
                orientation = values[7].toBoolean()

            }
            // Same as the 8-part layout, but section and chapter titles follow their ids and
            // content comes last.
            11 -> {
                values[0].toIntOrNull()?.let {
                    bookId = it
                }
                values[1].toIntOrNull()?.let {
                    sectionId = it
                }
                sectionTitle = values[2]
                values[3].toIntOrNull()?.let {
                    chapterId = it
                }
                chapterTitle = values[4]
                values[5].toIntOrNull()?.let {
                    pageId = it
                }
                values[6].toIntOrNull()?.let {
                    backgroundId = it
                }
                values[7].toIntOrNull()?.let {
                    fontSize = it
                }
                values[8].toIntOrNull()?.let {
                    fontFace = it
                }
                orientation = values[9].toBoolean()
                // A content containing '~' splits into more than 11 parts, so the whole string is
                // ignored.
                content = values[10]
            }
        }
    }
}
