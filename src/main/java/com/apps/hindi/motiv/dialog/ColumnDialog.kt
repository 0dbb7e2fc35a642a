/*
 * A Dialog base whose content is a padded vertical LinearLayout inside a ScrollView, with a bold
 * title first. Subclasses append texts, buttons or any other view through add, in call order under
 * the title. Their own property initialisers run after this init, so the title always stays on
 * top.
 */
package com.apps.hindi.motiv.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The app's dialogs: a title over one scrolling column of views, built in code.
 */
open class ColumnDialog(context: Context) : Dialog(context) {
    protected val column = LinearLayout(context)
    protected val titleView = TextView(context)

    init {
        // Converts 16 density-independent pixels to pixels; at density 2.0 this gives 32.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        column.orientation = LinearLayout.VERTICAL
        column.setPadding(padding, padding, padding, padding)
        titleView.textSize = 20f
        titleView.setTypeface(titleView.typeface, Typeface.BOLD)
        column.addView(titleView)
        setContentView(ScrollView(context).apply { addView(column) })
    }

    protected fun addText(text: String = ""): TextView {
        return add(TextView(context).apply { this.text = text; textSize = 16f })
    }

    protected fun addButton(label: String, onClick: () -> Unit): Button {
        return add(Button(context).apply {
            text = label
            setOnClickListener { onClick() }
        })
    }

    /**
     * Returns the view itself, so a subclass can add a view and keep a reference to it in one
     * expression.
     */
    protected fun <T : View> add(view: T): T {
        column.addView(view)
        return view
    }
}
