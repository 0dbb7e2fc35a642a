/*
 * Asks the user in a CustomDialog whether to reset the reading settings. On "Yes" it replaces the
 * stored last-read values with fixed defaults, then shows a success message whose callback reopens
 * the last-read page. "No" only closes the dialog.
 */
package com.apps.hindi.motiv

import android.content.Context.MODE_PRIVATE

import com.apps.hindi.motiv.dialog.CustomDialog

class ResetSettingsTask(private val activity: BookReaderActivity) : Runnable {

    override fun run() {
        val customDialog = CustomDialog(activity)
        customDialog.show()
        customDialog.setDialog("Reset Page Settings", "Do you want to reset the settings to default?",
            Pair("Yes", {
                customDialog.dismiss()
                // Defaults are chapter 1, page 0, font size 2, font face 0, Night background and
                // orientation false. apply updates the in-memory preferences at once and writes
                // them to disk in the background.
                val editor = activity.getSharedPreferences("whiture.reader.pref", MODE_PRIVATE).edit()
                editor.putInt("LastReadChapterId", 1)
                editor.putInt("LastReadPageId", 0)
                editor.putInt("LastReadFontSize", 2)
                editor.putInt("LastReadFontFace", 0)
                editor.putInt("LastReadBackground", PageLayout.Night.value)
                editor.putBoolean("LastReadOrientation", false)
                editor.apply()

                // The success message is posted to the UI thread.
                activity.runOnUiThread {
                    showMessage(activity, "Success",
                        "Settings have been successfully reset to default.",
                        {
                            activity.openLastReadPage()
                        })
                }
            }),
            Pair("No", {
                customDialog.dismiss()
            })
        )
    }
}
