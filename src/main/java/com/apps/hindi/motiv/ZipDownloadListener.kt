/*
 * Forwards ZipFileDownloader events to the progress dialog and to the owning
 * DownloadAssetsRunnable. Every callback is wrapped in runOnUiThread, so all dialog and message
 * changes happen on the UI thread no matter which thread the downloader calls from.
 */
package com.apps.hindi.motiv

import com.apps.hindi.motiv.dialog.ProgressBarDialog
import com.apps.hindi.motiv.util.ZipFileDownloaderListener

class ZipDownloadListener(
    private val owner: DownloadAssetsRunnable,
    private val dialog: ProgressBarDialog): ZipFileDownloaderListener() {

    override fun zipFileDownloading(percentage: Int) {
        owner.activity.runOnUiThread {
            dialog.setProgress(percentage)
        }
    }

    override fun zipFileDownloadCompleted() {
        // The dialog is dismissed before the message is shown and before the owner's handler runs.
        // A null handler is skipped.
        owner.activity.runOnUiThread {
            dialog.dismiss()
            showMessage(owner.activity, owner.activity.resources.getString(R.string.download_finished), owner.activity.resources.getString(R.string.assets_downloaded_message))
            owner.handler?.invoke()
        }
    }

    override fun zipFileFailed() {
        owner.activity.runOnUiThread {
            dialog.dismiss()
            showMessage(owner.activity, owner.activity.resources.getString(R.string.download_failed), owner.activity.resources.getString(R.string.check_internet_message))
            owner.failHandler?.invoke()
        }
    }
}
