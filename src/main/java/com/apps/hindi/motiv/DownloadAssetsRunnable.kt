/*
 * Shows a progress dialog at 0 percent, then starts a ZipFileDownloader for the URL, with a
 * ZipDownloadListener that updates and closes that dialog. The optional handler and failHandler
 * are public so that listener can call the right one after the download succeeds or fails.
 */
package com.apps.hindi.motiv

import com.apps.hindi.motiv.dialog.ProgressBarDialog
import com.apps.hindi.motiv.util.ZipFileDownloader

class DownloadAssetsRunnable(
    val activity: BookReaderActivity,
    private val file: String,
    private val folder: String,
    private val size: Int,
    val handler: (() -> Unit)?,
    val failHandler: (() -> Unit)?,
    private val url: String): Runnable {
    override fun run() {
        val progressBarDialog = ProgressBarDialog(activity)
        progressBarDialog.show()
        val title = activity.resources.getString(R.string.please_wait)
        val message = activity.resources.getString(R.string.assets_downloading_message)
        progressBarDialog.setDialog(title, message)
        progressBarDialog.setProgress(0)
        val downloader = ZipFileDownloader(
            activity,
            file,
            folder,
            size,
            ZipDownloadListener(this, progressBarDialog),
            true
        )
        downloader.execute(url)
    }
}
