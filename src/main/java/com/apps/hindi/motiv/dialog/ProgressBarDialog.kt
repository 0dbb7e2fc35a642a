/*
 * A non-cancellable dialog showing download progress as a horizontal bar and a percentage.
 */
package com.apps.hindi.motiv.dialog

import android.content.Context
import android.widget.ProgressBar

/**
 * A download message with a bar from 0 to 100 percent; it cannot be cancelled by the user.
 */
class ProgressBarDialog(context: Context) : ColumnDialog(context) {
    private val messageView = addText()
    /**
     * The views are added in declaration order: message, then bar, then the percentage text.
     */
    private val progressBar = add(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal))
    private val percentView = addText()

    init {
        progressBar.max = 100
        setCancelable(false)
    }

    fun setDialog(title: String, message: String) {
        titleView.text = title
        messageView.text = message
    }

    /**
     * The bar's max is 100; the text shows the number exactly as it was given.
     */
    fun setProgress(percent: Int) {
        progressBar.progress = percent
        percentView.text = "$percent%"
    }
}
