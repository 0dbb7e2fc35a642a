/*
 * A two-button question dialog whose labels and handlers are filled in by setDialog after
 * construction.
 */
package com.apps.hindi.motiv.dialog

import android.content.Context

/**
 * A question with two answers; each button runs its own handler, which may dismiss the dialog.
 */
class CustomDialog(context: Context) : ColumnDialog(context) {
    private val messageView = addText()
    private var firstHandler: () -> Unit = {}
    private var secondHandler: () -> Unit = {}
    /**
     * The click lambdas read the handler properties at click time, so setDialog can replace the
     * handlers after the buttons exist. Neither button dismisses the dialog itself.
     */
    private val firstButton = addButton("") { firstHandler() }
    private val secondButton = addButton("") { secondHandler() }

    fun setDialog(title: String, message: String, first: Pair<String, () -> Unit>, second: Pair<String, () -> Unit>) {
        titleView.text = title
        messageView.text = message
        firstButton.text = first.first
        firstHandler = first.second
        secondButton.text = second.first
        secondHandler = second.second
    }
}
