/*
 * Loads the current chapter and decides what the reader shows next. The loading view appears and
 * pageLoaded is cleared at once. Path building, parsing and display run in a task posted to the
 * main looper. The parser gets a layout area of 94 percent of the screen width and 96 percent of
 * its height, so a 1080-pixel-wide screen gives 1015.2. On success the chapter is stored and then
 * shown, shown after an ad, or passed to first-time loading.
 */
package com.apps.hindi.motiv

import android.os.Handler
import android.os.Looper
import com.apps.hindi.motiv.reader.utils.BookParser
import java.io.IOException

class InitializeChapterRunnable(private val activity: BookReaderActivity): Runnable {
    override fun run() {
        activity.showLoadingView()
        activity.pageLoaded = false
        Handler(Looper.getMainLooper()).post {
            // Book 9008 is read from the bundled assets, other books from their folder in filesDir
            val chapterPath: String = if (9008 == activity.bookId) {
                "section" + activity.sectionId + ".bml"
            } else {
                activity.filesDir.absolutePath + "/" + activity.bookId + "/section" + activity.sectionId + ".bml"
            }
            // Bundled books get an empty location path, while downloaded books point at their own
            // folder with a trailing slash.
            val locationPath = if (9008 == activity.bookId) {
                ""
            } else {
                activity.filesDir.absolutePath + "/" + activity.bookId + "/"
            }
            val parser = BookParser(chapterPath, locationPath, activity.assets)
            // A section file that is missing, as after an incomplete download, gives no chapter
            val vo = try { parser.loadChapter(
                9008 == activity.bookId,
                activity.chapterId,
                activity.paint,
                activity.screenWidth * 0.94f,
                activity.screenHeight * 0.96f,
                activity.pageHeadingFontSize,
                activity.titleFontSize,
                activity.headerFontSize,
                activity.physicalFontSize,
                activity.lineSpacing) } catch (e: IOException) { null }
            if (vo != null) {
                activity.chapter = vo
                activity.pageLoaded = true
                // With ads removed the page is always shown directly. Otherwise an ad appears only
                // after the first page has loaded and the ad timer is over.
                if (activity.app.adsRemoved) {
                    activity.displayPageContent()
                } else {
                    if (activity.firstPageLoaded) {
                        if (activity.adTimerOver) {
                            activity.showAd()
                        } else {
                            activity.displayPageContent()
                        }
                    } else {
                        activity.handleFirstTimeLoading()
                    }
                }
            } else {
                activity.hideLoadingView()
                showMessage(activity, "Chapter not found", "This chapter could not be opened. Please download the book again.")
            }
        }
    }
}
