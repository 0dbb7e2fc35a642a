/*
 * Opens a mail composer for feedback, with a subject built from the app_name resource and a short
 * greeting as the body.
 */
package com.apps.hindi.motiv

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

class MailNowAction(private val activity: BookReaderActivity): () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@developer.example", null))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Reg: " + activity.resources.getString(R.string.app_name) + " - Suggestions")
        intent.putExtra(Intent.EXTRA_TEXT, "Hi Alex, \n")
        // If no app handles the mailto intent, the error is logged and the user sees nothing.
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            log("No mail app: $e")
        }
    }
}
