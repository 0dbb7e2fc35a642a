package com.apps.hindi.motiv

import android.os.Handler
import android.os.Looper
import com.apps.hindi.motiv.reader.utils.BookParser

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
            val locationPath = if (9008 == activity.bookId) {
                ""
            } else {
                activity.filesDir.absolutePath + "/" + activity.bookId + "/"
            }
            val parser = BookParser(chapterPath, locationPath, activity.assets)
            val vo = parser.loadChapter(
                9008 == activity.bookId,
                activity.chapterId,
                activity.paint,
                activity.screenWidth * 0.94f,
                activity.screenHeight * 0.96f,
                activity.pageHeadingFontSize,
                activity.titleFontSize,
                activity.headerFontSize,
                activity.physicalFontSize,
                activity.lineSpacing)
            if (vo != null) {
                activity.chapter = vo
                activity.pageLoaded = true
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
            }
        }
    }
}
