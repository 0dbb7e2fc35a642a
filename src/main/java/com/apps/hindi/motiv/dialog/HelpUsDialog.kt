/*
 * A dialog offering three actions, each one supplied by the caller.
 */
package com.apps.hindi.motiv.dialog

import android.content.Context

/**
 * Three ways to help: rate the app, mail the makers, see their other apps.
 */
class HelpUsDialog(context: Context) : ColumnDialog(context) {

    fun setDialog(rate: () -> Unit, mail: () -> Unit, moreApps: () -> Unit) {
        titleView.text = "Help us"
        addText("Enjoying the book? Tell us, and help us make more.")
        // Each button dismisses the dialog first, then runs its action. Every setDialog call
        // appends another text and three more buttons.
        addButton("Rate us") { dismiss(); rate() }
        addButton("Mail us") { dismiss(); mail() }
        addButton("More apps") { dismiss(); moreApps() }
    }
}
