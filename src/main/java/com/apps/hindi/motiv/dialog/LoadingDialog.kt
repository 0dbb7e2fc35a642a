/*
 * A non-cancellable dialog showing a title, a message and an indeterminate spinner.
 */
package com.apps.hindi.motiv.dialog

import android.content.Context
import android.widget.ProgressBar

/**
 * A wait message with a spinner; it cannot be cancelled by the user.
 */
class LoadingDialog(context: Context) : ColumnDialog(context) {
    private val messageView = addText()

    init {
        // Property initialisers and init blocks run in order, so the message sits above the
        // spinner.
        add(ProgressBar(context))
        setCancelable(false)
    }

    fun setDialog(title: String, message: String) {
        titleView.text = title
        messageView.text = message
    }
}
