/*
 * Small helpers shared by the screens for alert dialogs, store links and debug logging.
 */
package com.apps.hindi.motiv

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/**
 * A message with one OK button; the handler runs when the user presses it.
 */
fun showMessage(activity: Activity, title: String, message: String, handler: () -> Unit = {}) {
    informUser(activity, title, message, "OK" to handler)
}

/**
 * A message with one button, labelled and handled by the pair.
 */
fun informUser(activity: Activity, title: String, message: String, button: Pair<String, () -> Unit>) {
    // The dialog is not cancellable, so back and outside taps do not close it, and its button is
    // the way out that runs the handler.
    AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(button.first) { _, _ -> button.second() }
        .show()
}

/**
 * A question with two answers, each labelled and handled by its pair.
 */
fun askUser(activity: Activity, title: String, message: String, first: Pair<String, () -> Unit>, second: Pair<String, () -> Unit>) {
    // The dialog is left cancellable: closing it with back or a tap outside runs neither handler.
    AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(first.first) { _, _ -> first.second() }
        .setNegativeButton(second.first) { _, _ -> second.second() }
        .show()
}

/**
 * Opens the app's page in the store app, or the store's web page when no app takes the link.
 */
fun openPlayStore(context: Context, packageId: String) {
    openStoreLink(context, "market://details?id=$packageId", "https://play.google.com/store/apps/details?id=$packageId")
}

/**
 * Opens the list of the maker's apps in the store.
 */
fun openPlayStoreChannel(activity: Activity) {
    openStoreLink(activity, "market://search?q=pub:whiture", "https://play.google.com/store/search?q=pub:whiture&c=apps")
}

private fun openStoreLink(context: Context, marketLink: String, webLink: String) {
    // The market link is tried first. resolveActivity returns null when no installed app handles
    // it, and the https link is then used instead.
    var intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketLink))
    if (intent.resolveActivity(context.packageManager) == null) {
        intent = Intent(Intent.ACTION_VIEW, Uri.parse(webLink))
    }
    context.startActivity(intent)
}

fun log(message: String) {
    // Every message goes to Logcat at debug level under one tag, so a single filter shows them
    // all.
    Log.d("WHILOGS", message)
}
