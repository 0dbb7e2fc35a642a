/*
 * Lists the saved bookmarks and lets the user open one in the book reader or delete it. A banner
 * ad shows while ads are on and the list is non-empty. onCreate loads the bookmark array from the
 * application object. The adapter, openBookmarks and deleteBookmarks all index into that array by
 * row position. Deleting edits the delimited string stored in shared preferences, then reloads the
 * array from the application and installs a fresh adapter so the rows match.
 */
package com.apps.hindi.motiv

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.apps.hindi.motiv.data.BookmarkData
import com.facebook.ads.AdView

class BookmarkActivity : AppCompatActivity() {


    private lateinit var app: ReaderApplication
    /**
     * ListView row positions map straight onto this array, so it has to be replaced whenever the
     * stored list changes.
     */
    private lateinit var bookmarks: Array<BookmarkData>
    /**
     * Assigned only when a banner is actually shown; destroyed in onDestroy.
     */
    private var bannerAd: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bookmarks)

        app = application as ReaderApplication

        // Must be loaded before adBannerVisibility, which reads its size.
        bookmarks = app.getBookmarks()

        adBannerVisibility()

        val accentColor = ContextCompat.getColor(this, R.color.colorAccent)

        val myToolbar = this.findViewById<Toolbar>(R.id.bookmarks_toolbar)
        myToolbar.title = "Bookmarks"
        myToolbar.setTitleTextColor(accentColor)
        val upArrow = ContextCompat.getDrawable(this, R.drawable.btn_back_material)
        // Tints the back arrow with the accent colour to match the title; the null-safe call skips
        // tinting if the drawable fails to load.
        upArrow?.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
        myToolbar.navigationIcon = upArrow
        myToolbar.setNavigationOnClickListener({ finish() })

        val lsv = findViewById<ListView>(R.id.bookmarks_list)
        // With an adapter count of zero the ListView shows this text in place of the rows.
        lsv.emptyView = findViewById<TextView>(R.id.bookmarks_not_available_text)
        lsv.adapter = BookmarksAdapter()
        // Each tap offers two choices, and the tapped row index i is handed to whichever action
        // the user picks.
        lsv.onItemClickListener =
                AdapterView.OnItemClickListener({ adapterView, view, i, l ->
                    askUser(
                            this@BookmarkActivity, "Please Select", "What do you want to do?",
                            "Open" to {
                                openBookmarks(i)
                            },
                            "Delete" to {
                                deleteBookmarks(i)
                            }
                    )
                })
    }

    private fun adBannerVisibility() {

        // The banner appears only when ads are not removed and at least one bookmark exists;
        // otherwise the container is set to GONE so it takes no space.
        if (!app.adsRemoved && bookmarks.size != 0) {
            val adLL = findViewById<LinearLayout>(R.id.store_bookmark_ad_banner)
            bannerAd = showBanner(this, adLL)
        } else {
            val adLL = findViewById<LinearLayout>(R.id.store_bookmark_ad_banner)
            adLL.setVisibility(View.GONE)
        }
    }

    fun openBookmarks(i: Int) {
        val resultIntent = Intent(this@BookmarkActivity, BookReaderActivity::class.java)
        val bookmark = bookmarks[i]
        // The bookmark's fields go into the intent for the reader screen, and the application is
        // given the book id before the activity starts.
        bookmark.setValuesToIntent(resultIntent)
        app.setBookData(bookmark.bookId)
        startActivity(resultIntent)
    }

    fun deleteBookmarks(i: Int) {
        val sharedPref = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)
        // The stored list is one string with entries joined by "~~"; an absent key becomes an
        // empty string.
        var bookmarksT = sharedPref.getString("PrefBookmarks", "")!!.trim()
        Log.e("WHILOGS", bookmarksT)

        var bookmarkArr = bookmarksT.split("~~").toMutableList()

        var bookmarkL = bookmarkArr[i]
        // With more than one bookmark, one delimiter goes along with the entry: the trailing one
        // for the first entry, the leading one for any other, so no doubled or dangling "~~" is
        // left; with a single bookmark only the entry text is cut.
        if (bookmarks.size > 1) {
            bookmarkL = when (i) {
                0 -> bookmarkArr[i] + "~~"
                else -> "~~" + bookmarkArr[i]
            }
        }

        // Only entry i goes, at its own place in the string, and not its copies elsewhere
        val start = bookmarkArr.take(i).sumOf { it.length + 2 } - (if (i > 0) 2 else 0)
        // Example: for "a~~bb~~c" and i = 2, start is (1+2)+(2+2)-2 = 5 and bookmarkL is "~~c" of
        // length 3, so the cut leaves "a~~bb"; for i = 0, start is 0 and "a~~" is cut.
        bookmarksT = bookmarksT.removeRange(start, start + bookmarkL.length)

        val editor = sharedPref.edit()
        editor.putString("PrefBookmarks", bookmarksT)
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()

        showMessage(
                this, "Bookmarks", "The bookmarked page has been deleted from your favorites list.",
                {

                }
        )

        // Reloading keeps later taps and the new adapter indexing the shortened list.
        bookmarks = app.getBookmarks()

        // Hiding the container once the last bookmark is gone keeps the same rule
        // adBannerVisibility applies at start.
        if (bookmarks.isEmpty()) {
            val adLL = findViewById<LinearLayout>(R.id.store_bookmark_ad_banner)
            adLL.setVisibility(View.GONE)
        }

        val lsv = findViewById<ListView>(R.id.bookmarks_list)
        // A new adapter is set rather than notifying the old one, so the list redraws from the
        // reloaded array.
        lsv.adapter = BookmarksAdapter()
    }

    override fun onDestroy() {
        super.onDestroy()
        bannerAd?.destroy()
    }

    /**
     * getCount and getView read the activity's bookmarks array, not ArrayAdapter's own list, so
     * replacing the array and re-setting the adapter is what updates the rows.
     */
    inner class BookmarksAdapter : ArrayAdapter<String>(this@BookmarkActivity,
            R.layout.fragment_bookmark) {

        override fun getCount(): Int {
            return bookmarks.size
        }


        override fun getView(i: Int, view: View?, parent: ViewGroup): View {

            val bookmark = bookmarks[i]
            val viewHolder: ViewHolder
            var rowView = view

            // New rows are inflated and get a holder stored in their tag; recycled rows take the
            // holder back from the tag and skip the lookups.
            if (rowView == null) {
                rowView = layoutInflater.inflate(R.layout.fragment_bookmark, parent, false)
                viewHolder = ViewHolder()

                viewHolder.thumbnail = rowView.findViewById<ImageView>(R.id.fragment_book_thumbnail_img)
                viewHolder.sectionView = rowView.findViewById<TextView>(R.id.fragment_section_title)
                viewHolder.chapterView = rowView.findViewById<TextView>(R.id.fragment_chapter_title)
                viewHolder.contentView = rowView.findViewById<TextView>(R.id.fragment_book_content)
                rowView.tag = viewHolder
            } else {
                viewHolder = rowView.tag as ViewHolder
            }

            // The thumbnail is fetched from a remote address built from the book id plus ".png".
            showImage(
                    this@BookmarkActivity, "https://blobs.example/hi-books-store/" + bookmark.bookId + ".png",
                    viewHolder.thumbnail
            )
            viewHolder.sectionView.text = bookmark.sectionTitle
            viewHolder.chapterView.text = bookmark.chapterTitle
            viewHolder.contentView.text = bookmark.content
            return rowView
        }
    }

    /**
     * Holds one row's four child views, filled once when that row is inflated.
     */
    private class ViewHolder {
        lateinit var thumbnail: ImageView
        lateinit var sectionView: TextView
        lateinit var chapterView: TextView
        lateinit var contentView: TextView
    }
}
