package com.apps.hindi.motiv.dialog

import android.content.Context

/**
 * The first-run help on the reader's gestures; onDone runs once it is closed, however it closes.
 */
class TourDialog(context: Context) : ColumnDialog(context) {

    fun setDialog(onDone: () -> Unit) {
        titleView.text = "How to read"
        addText("Swipe left for the next page and right for the previous one.")
        addText("A short drag on the right half of the page also turns forward, on the left half back.")
        addText("Tap the page to show or hide the menu: contents, search, bookmark, rotate and reading tools.")
        addButton("Start reading") { dismiss() }
        setOnDismissListener { onDone() }
    }
}
