package com.apps.hindi.motiv.dialog

import android.content.Context
import android.text.InputType
import android.widget.EditText

/**
 * Asks for a word to search the book for; an empty field searches nothing.
 */
class SearchDialog(context: Context) : ColumnDialog(context) {
    private val searchField = add(EditText(context).apply {
        hint = "Word to find"
        inputType = InputType.TYPE_CLASS_TEXT
    })

    fun setDialog(onSearch: (String) -> Unit) {
        titleView.text = "Search in the book"
        addButton("Search") {
            val term = searchField.text.toString().trim()
            if (term.isNotEmpty()) {
                dismiss()
                onSearch(term)
            }
        }
    }
}
