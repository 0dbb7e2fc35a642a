/*
 * Searches one book's section files for a keyword and lists, for each chapter, the first line that
 * matches; tapping a result opens the reader at that chapter. onCreate reads the book id and
 * keyword from the intent and styles the toolbar. It then posts a runnable that scans every
 * section file, stores the matches in `searches`, sets the ad banner and attaches the adapter and
 * click handler. The adapter, the click handler and adBannerVisibility all read `searches`, so
 * they work only after that runnable has assigned it. onDestroy releases any banner that was
 * created.
 */
package com.apps.hindi.motiv

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import com.apps.hindi.motiv.data.BookSearchData
import com.facebook.ads.AdView
import java.io.File

class BookSearchActivity : AppCompatActivity() {

    /**
     * Stays -1 when the intent has no BOOK_ID extra; it is used for file paths, thumbnails and the
     * reader intent.
     */
    internal var bookId: Int = -1
    /**
     * Assigned only inside the posted search runnable; reading it earlier throws, because it is
     * lateinit.
     */
    internal lateinit var searches: Array<BookSearchData>
    internal lateinit var app: ReaderApplication
    /**
     * Stays null when the banner is hidden, which the safe call in onDestroy allows for.
     */
    private var bannerAd: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_search)

        app = application as ReaderApplication
        bookId = intent.getIntExtra("BOOK_ID", -1)
        val keyword = intent.getStringExtra("KEYWORD")
        val color = ContextCompat.getColor(this, R.color.colorAccent)
        val toolbar = findViewById<Toolbar>(R.id.book_search_toolbar)
        toolbar.title = "Results for '$keyword'"
        toolbar.setTitleTextColor(color)
        val upArrow = ContextCompat.getDrawable(this, R.drawable.btn_back_material)
        if (upArrow != null) {
            // Tints the back arrow with the accent colour so it matches the title.
            upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
        toolbar.navigationIcon = upArrow
        toolbar.setNavigationOnClickListener { finish() }

        val searchedBooksList = findViewById<ListView>(R.id.book_search_list)
        // The ListView shows this text instead of the list whenever the adapter reports zero
        // items.
        searchedBooksList.emptyView = findViewById(R.id.book_search_not_available_text)
        val mainHandler = Handler(Looper.getMainLooper())
        // Posted to the main looper, so the search runs on the main thread after onCreate returns,
        // and all the file reading happens there.
        val runSearch = Runnable {
            val book = app.loadBookMeta(bookId)
            val searchResult = ArrayList<BookSearchData>()
            for (section in book.sections) {
                // The packaged book is read from assets, downloaded books from internal storage
                val sectionFile = if (bookId == 9008) {
                    this.assets.open("section${section.id}.bml")
                } else {
                    File("${this.filesDir.absolutePath}/$bookId/section${section.id}.bml").inputStream()
                }

                // Starts at 1, so lines before any chapter marker count as chapter 1; the value is
                // 1-based and is reduced by one to index section.chapters.
                var chapterId = 1
                var searchResultedForAChapter = false
                // Only the first matching line of each chapter is added
                sectionFile.bufferedReader().forEachLine { line ->
                    if (line.contains("~~chapter~~")) {
                        // For example, the marker "~~chapter~~3" splits into "", "chapter" and
                        // "3", so chapterId becomes 3 and the flag resets for the new chapter.
                        val found = line.split("~~")[2]
                        chapterId = found.toInt()
                        searchResultedForAChapter = false
                    } else if(!searchResultedForAChapter && !line.startsWith("~~") && line.isNotEmpty()) {
                        // Marker lines starting with "~~" and empty lines never reach this check;
                        // the line is lowercased but the keyword is matched as given.
                        if(line.toLowerCase().contains(keyword!!)) {
                            searchResultedForAChapter = true
                            searchResult.add(BookSearchData(section.title,
                                    section.chapters[chapterId-1],
                                    line.trim(),
                                    section.id,
                                    chapterId))
                        }
                    }
                }
            }
            // Must be set before adBannerVisibility and the adapter run, since both read it.
            searches = searchResult.toTypedArray()
            adBannerVisibility()
            if(searches.isEmpty()) {
                val notAvailableView = findViewById<TextView>(R.id.book_search_not_available_text)
                notAvailableView.text = "No results found!.."
            }

            searchedBooksList.adapter = SearchResultsAdapter()
            searchedBooksList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                val selectedItem = searches[position]
                // Opens the reader at page 0 of the matched section and chapter.
                val intent = Intent(this, BookReaderActivity::class.java)
                intent.putExtra("BookId", bookId)
                intent.putExtra("SectionId", selectedItem.sectionIndex)
                intent.putExtra("ChapterId", selectedItem.chapterIndex)
                intent.putExtra("PageId", 0)
                startActivity(intent)
            }
        }
        mainHandler.post(runSearch)
    }

    internal fun adBannerVisibility() {
        // The banner is shown only when ads are not removed and there is at least one result;
        // otherwise its layout is hidden.
        if(!app.adsRemoved && searches.isNotEmpty()) {
            val adBanner = findViewById<LinearLayout>(R.id.store_book_search_ad_banner)
            bannerAd = showBanner(this, adBanner)
        } else {
            val adBanner = findViewById<LinearLayout>(R.id.store_book_search_ad_banner)
            adBanner.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        bannerAd?.destroy()
    }

    /**
     * getCount is taken from `searches` rather than the adapter's own list, which stays empty.
     */
    inner class SearchResultsAdapter: ArrayAdapter<String>(this, R.layout.fragment_bookmark) {

        override fun getCount(): Int {
            return searches.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val search = searches[position]
            val view: View
            val holder: ViewHolder
            // A new row gets a ViewHolder stored in its tag, and a recycled row reads it back, so
            // the view lookups happen only once per row.
            if(convertView == null) {
                view = layoutInflater.inflate(R.layout.fragment_bookmark, parent, false)
                holder = ViewHolder()
                holder.thumbnail = view.findViewById<ImageView>(R.id.fragment_book_thumbnail_img)
                holder.sectionView = view.findViewById<TextView>(R.id.fragment_section_title)
                holder.chapterView = view.findViewById<TextView>(R.id.fragment_chapter_title)
                holder.contentView = view.findViewById<TextView>(R.id.fragment_book_content)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }
            val url = "https://storage.example/hi-books-store/$bookId.png"
            // Every row gets the same thumbnail, since the image depends on bookId alone.
            showImage(this@BookSearchActivity, url, holder.thumbnail)

            holder.sectionView.text = search.sectionTitle
            holder.chapterView.text = search.chapterTitle
            holder.contentView.text = search.lineContent

            return view
        }
    }

    /**
     * Holds the four row views so getView can skip repeated lookups.
     */
    private class ViewHolder {
        lateinit var thumbnail : ImageView
        lateinit var sectionView : TextView
        lateinit var chapterView : TextView
        lateinit var contentView : TextView
    }
}
