/*
 * Background I/O for the screens: a JSON GET and a zip download, both reporting back on the main
 * thread, plus image display through Universal Image Loader. httpGetJSON runs its own thread and
 * posts its result to a main-looper Handler. downloadZipFile wraps ZipFileDownloader with a
 * ProgressBarDialog that receives its updates through the listener.
 */
package com.apps.hindi.motiv

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.apps.hindi.motiv.dialog.ProgressBarDialog
import com.apps.hindi.motiv.util.ZipFileDownloader
import com.apps.hindi.motiv.util.ZipFileDownloaderListener
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * GETs url off the main thread and calls back on the main thread with the HTTP code, the body
 * parsed as a JSON object (null when it is not one) and the body itself. With no answer at all,
 * success is false and the code is 0.
 */
fun httpGetJSON(context: Context, url: String, callbackGetJSON: (Boolean, Int, JSONObject?, String) -> Unit) {
    val mainHandler = Handler(Looper.getMainLooper())
    Thread {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            // Connecting and reading each get 15 seconds. A timeout is an IOException, so it
            // reaches the callback as a failure with code 0.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            val code = connection.responseCode
            // Codes of 400 and above carry their body on errorStream, which may be null, and the
            // body is then empty. Such answers still report success, so callers must check the
            // code.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            connection.disconnect()
            // An empty or non-object body makes the JSONObject constructor throw. The result is
            // then null, while the raw body is still passed on.
            val json = try {
                JSONObject(body)
            } catch (e: JSONException) {
                null
            }
            mainHandler.post { callbackGetJSON(true, code, json, body) }
        } catch (e: IOException) {
            log("GET $url failed: $e")
            mainHandler.post { callbackGetJSON(false, 0, null, "") }
        }
    }.start()
}

/**
 * Shows the image at url in imageView, with the loading and not-found placeholders.
 */
fun showImage(context: Context, url: String, imageView: ImageView) {
    val imageLoader = ImageLoader.getInstance()
    // The loader is a process-wide singleton. The first call configures it with the application
    // context, and later calls reuse that setup.
    if (!imageLoader.isInited) {
        imageLoader.init(ImageLoaderConfiguration.Builder(context.applicationContext).build())
    }
    val options = DisplayImageOptions.Builder()
        .showImageOnFail(R.drawable.image_not_found)
        .showImageForEmptyUri(R.drawable.image_not_found)
        .showImageOnLoading(R.drawable.image_loading)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .build()
    imageLoader.displayImage(url, imageView, options)
}

/**
 * Downloads the zip at url and unzips it into filesDir/folder behind a progress dialog. On success
 * onSuccess runs; on failure the user is told and onFail runs.
 */
fun downloadZipFile(activity: Activity, fileName: String, folder: String, size: Int, title: String, message: String,
                    url: String, onSuccess: () -> Unit, onFail: () -> Unit) {
    val progressBarDialog = ProgressBarDialog(activity)
    progressBarDialog.show()
    progressBarDialog.setDialog(title, message)
    progressBarDialog.setProgress(0)
    // Listener methods run on the main thread, so they can update and dismiss the dialog directly.
    // The last argument asks for the archive to be unzipped.
    ZipFileDownloader(activity, fileName, folder, size, object : ZipFileDownloaderListener() {
        override fun zipFileDownloading(percentage: Int) {
            progressBarDialog.setProgress(percentage)
        }

        override fun zipFileDownloadCompleted() {
            progressBarDialog.dismiss()
            onSuccess()
        }

        override fun zipFileFailed() {
            progressBarDialog.dismiss()
            // onFail runs right away, not when the message's OK button is pressed.
            showMessage(activity, activity.getString(R.string.download_failed), activity.getString(R.string.check_internet_message))
            onFail()
        }
    }, true).execute(url)
}
