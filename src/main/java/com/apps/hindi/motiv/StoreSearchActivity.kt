/*
 * Shows the store books that match a keyword from the launching intent as a list, each row with a
 * thumbnail, title, author and description. onCreate asks the application for the matching books
 * and keeps them in the books array, and the inner adapter reads that same array for its row count
 * and rows, so the array must be filled before the adapter is attached. A banner ad is added only
 * when ads are not removed and there is at least one result, and it is released in onDestroy.
 * Tapping a row stores the chosen book on the application, then opens the reader for books already
 * on the shelf and the preview for the others.
 */
package com.apps.hindi.motiv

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

import com.apps.hindi.motiv.data.BookData
import com.facebook.ads.AdView

class StoreSearchActivity : AppCompatActivity() {
    private lateinit var app: ReaderApplication
    /**
     * Stays null when no banner was shown, so onDestroy destroys one only if it was created.
     */
    private var bannerAd: AdView? = null
    private lateinit var books: Array<BookData>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_search)

        app = application as ReaderApplication

        val keyword = intent.getStringExtra("KEYWORD")
        // The KEYWORD extra is required: if it is missing, the non-null assertion throws here
        // before any view is set up.
        books = app.searchStore(keyword!!)

        // setup ads
        if (!app.adsRemoved) {
            // With zero results no banner is added, and the screen shows only the empty-state
            // text.
            if (books.isNotEmpty()) {
                val container = findViewById<LinearLayout>(R.id.store_search_ad_banner)
                bannerAd = showBanner(this, container)
            }
        }

        // One accent color tints both the toolbar title and the back arrow.
        val color = ContextCompat.getColor(this, R.color.colorAccent)

        // toolbar
        val toolbar = findViewById<Toolbar>(R.id.book_store_search_toolbar)
        toolbar.title = "Results for '$keyword'"
        findViewById<Toolbar>(R.id.book_store_search_toolbar).setTitleTextColor(color)

        val upArrow =
            ContextCompat.getDrawable(this, R.drawable.btn_back_material)
        // getDrawable may return null, and then the toolbar is left with no navigation icon.
        if (upArrow != null)
            upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        findViewById<Toolbar>(R.id.book_store_search_toolbar).navigationIcon = upArrow

        findViewById<Toolbar>(R.id.book_store_search_toolbar).setNavigationOnClickListener { _ ->
            finish()
        }

        val listView = findViewById<ListView>(R.id.book_store_search_list)
        // ListView shows this text in place of the list whenever the adapter reports zero rows.
        listView.emptyView = findViewById<TextView>(R.id.book_store_search_not_available_text)

        findViewById<ListView>(R.id.book_store_search_list).adapter = SearchResultsAdapter()

        findViewById<ListView>(R.id.book_store_search_list).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, pos, _ ->
                app.bookData = books[pos]
                Log.d("WHILOGS", "contains " + (books[pos].id in app.getShelfBookIds()))
                // books already on the shelf open in the reader, others in the preview
                val activityClass =
                    if (books[pos].id in app.getShelfBookIds()) BookReaderActivity::class.java else BookPreviewActivity::class.java
                val intent = Intent(this@StoreSearchActivity, activityClass)
                // Only a book found on the shelf adds its saved values to the intent. For any
                // other book, the app.bookData set above is the only data handed over.
                app.getShelfBooks().firstOrNull { it.bookId == books[pos].id }?.setValuesToIntent(intent)
                startActivity(intent)
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        bannerAd?.destroy()
    }

    private inner class SearchResultsAdapter :
        ArrayAdapter<String>(this@StoreSearchActivity, R.layout.fragment_bookmark) {

        /**
         * The row count comes from books rather than from ArrayAdapter's own item list, which
         * stays empty, and getView indexes books directly for the same reason.
         */
        override fun getCount(): Int {
            return books.count()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val book = books[position]
            val holder: ViewHolder
            val view: View

            // Rows are recycled. A view is inflated only when none is offered, and its child views
            // are cached in the tag, so reused rows skip the findViewById lookups.
            if (convertView == null) {
                view = this@StoreSearchActivity.layoutInflater.inflate(R.layout.fragment_bookmark, parent, false)
                holder = ViewHolder()
                holder.thumbnail = view.findViewById(R.id.fragment_book_thumbnail_img)
                holder.sectionView = view.findViewById(R.id.fragment_section_title)
                holder.chapterView = view.findViewById(R.id.fragment_chapter_title)
                holder.contentView = view.findViewById(R.id.fragment_book_content)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }

            // The thumbnail is requested on every bind, including recycled rows, so a reused row
            // switches to the image for its current book id.
            showImage(
                this@StoreSearchActivity,
                "https://store-images.example/hi-books-store/${book.id}.png",
                holder.thumbnail
            )

            // The bookmark row layout is reused here: its section, chapter and content fields show
            // the title, author and description.
            holder.sectionView.text = book.title
            holder.chapterView.text = book.author
            holder.contentView.text = book.desc

            return view
        }
    }

    /**
     * Caches a row's child views. Every lateinit field is assigned right after inflation, before
     * the first read.
     */
    private class ViewHolder {
        lateinit var thumbnail: ImageView
        lateinit var sectionView: TextView
        lateinit var chapterView: TextView
        lateinit var contentView: TextView
    }
}
