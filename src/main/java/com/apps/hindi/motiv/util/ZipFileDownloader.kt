/*
 * Downloads a zip archive in the background with progress, then extracts it or copies it into
 * filesDir. execute runs fetch, then extract or a copy, on its own thread, and every listener call
 * is posted to the main looper. Any IOException ends in zipFileFailed. The archive is written to
 * cacheDir and deleted in the finally block, whether the run succeeded or failed.
 */
package com.apps.hindi.motiv.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.apps.hindi.motiv.log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

/**
 * Told of a download's progress and of how it ended, always on the main thread.
 */
abstract class ZipFileDownloaderListener {
    abstract fun zipFileDownloading(percentage: Int)
    abstract fun zipFileDownloadCompleted()
    abstract fun zipFileFailed()
}

/**
 * Downloads a zip file in the background, reporting progress against the expected size in bytes.
 * With unzip set, the archive is then extracted into filesDir/folder (folder "" is filesDir
 * itself) and removed; otherwise it is kept there as fileName. Nothing lands in the folder unless
 * the whole download succeeded.
 */
class ZipFileDownloader(
    context: Context,
    private val fileName: String,
    private val folder: String,
    private val size: Int,
    private val listener: ZipFileDownloaderListener,
    private val unzip: Boolean
) {
    private val filesDir = context.filesDir
    private val cacheDir = context.cacheDir
    private val mainHandler = Handler(Looper.getMainLooper())

    fun execute(url: String) {
        Thread {
            val download = File(cacheDir, fileName)
            try {
                fetch(url, download)
                val target = File(filesDir, folder)
                if (unzip) {
                    extract(download, target)
                } else {
                    target.mkdirs()
                    // Overwrites any file that is already there under the same name.
                    download.copyTo(File(target, fileName), true)
                }
                mainHandler.post { listener.zipFileDownloadCompleted() }
            } catch (e: IOException) {
                log("Download of $url failed: $e")
                mainHandler.post { listener.zipFileFailed() }
            } finally {
                download.delete()
            }
        }.start()
    }

    private fun fetch(url: String, file: File) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Any answer other than 200 throws, so an error page is never saved as the archive.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            var done = 0L
            var lastPercent = -1
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // done * 100 is a Long, so a large download cannot overflow Int. Example:
                        // with size 1000, 250 bytes read give 25. Reads past size stay at 100, and
                        // size 0 reports 0 throughout.
                        val percent = if (size > 0) minOf(100, (done * 100 / size).toInt()) else 0
                        // Only a changed percentage is posted. Since the value never decreases,
                        // the main thread gets at most 101 updates rather than one per buffer.
                        if (percent != lastPercent) {
                            lastPercent = percent
                            mainHandler.post { listener.zipFileDownloading(percent) }
                        }
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /** Extracts into a scratch folder first, so that a broken archive leaves target untouched. */
    private fun extract(zip: File, target: File) {
        val scratch = File(cacheDir, "$fileName.parts")
        // Removes leftovers from an earlier run under the same fileName before extracting.
        scratch.deleteRecursively()
        try {
            ZipInputStream(zip.inputStream()).use { input ->
                var entry = input.nextEntry ?: throw IOException("Empty archive $fileName")
                while (true) {
                    val out = File(scratch, entry.name)
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        // copyTo reads only the current entry's bytes, because ZipInputStream
                        // stops at each entry's end.
                        out.outputStream().use { input.copyTo(it) }
                    }
                    entry = input.nextEntry ?: break
                }
            }
            // Overwrite is on, so files in target with the same relative path are replaced, and
            // other files already there stay.
            scratch.copyRecursively(target, true)
        } finally {
            scratch.deleteRecursively()
        }
    }
}
