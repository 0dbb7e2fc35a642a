/*
 * Hides the menu, then opens a SearchDialog. Each submitted term starts BookSearchActivity, with
 * the current book ID and the term passed as extras.
 */
package com.apps.hindi.motiv

import android.content.Intent
import android.view.View
import com.apps.hindi.motiv.dialog.SearchDialog

class SearchClickListener(private val activity: BookReaderActivity): View.OnClickListener {
    override fun onClick(p0: View?) {
        activity.hideMenu(0L)
        val searchDialog = SearchDialog(activity)
        searchDialog.show()
        searchDialog.setDialog { searchTerm ->
            val intent = Intent(activity, BookSearchActivity::class.java)
            intent.putExtra("BOOK_ID", activity.bookId)
            intent.putExtra("KEYWORD", searchTerm)
            activity.startActivity(intent)
        }
    }
}
