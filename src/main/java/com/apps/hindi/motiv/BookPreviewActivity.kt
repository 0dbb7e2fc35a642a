/*
 * Shows a store book's preview screen from the book held in the application's bookData, and lets
 * the user download it. The screen fills its texts and cover from that one shared book, and shows
 * a banner ad unless ads are removed. Pressing download passes the book's zip location and size to
 * downloadZipFile with a success and a failure callback. On success it logs an analytics event,
 * disables the button, and appends the book to the stored shelf string. It then tells the
 * application about the download and offers to open the book in BookReaderActivity.
 */
package com.apps.hindi.motiv

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.apps.hindi.motiv.data.BookData
import com.facebook.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics

class BookPreviewActivity : AppCompatActivity() {

    private lateinit var app: ReaderApplication
    /**
     * Stays null when ads are removed, so onDestroy only destroys a banner that was created.
     */
    private var bannerAd: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_preview)

        app = application as ReaderApplication

        findViewById<Toolbar>(R.id.book_preview_toolbar).title = ""

        // The back icon is tinted with the accent color before it is set on the toolbar; the
        // toolbar title is blanked so only the icon shows.
        val back = ContextCompat.getDrawable(this, R.drawable.btn_back_material)
        back?.setColorFilter(
            ContextCompat.getColor(this, R.color.colorAccent),
            PorterDuff.Mode.SRC_ATOP
        )
        findViewById<Toolbar>(R.id.book_preview_toolbar).navigationIcon = back

        findViewById<Toolbar>(R.id.book_preview_toolbar).setNavigationOnClickListener {
            finish()
        }

        if (app.bookData == null)
        {
            finish()
        }

        if (!app.adsRemoved)
        {
            bannerAd = showBanner(this, findViewById<LinearLayout>(R.id.store_book_preview_ad_banner))
        }

        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // The views are filled only when the application holds a book; all texts below read from
        // that book.
        app.bookData?.let {
            with (it) {
                findViewById<TextView>(R.id.book_preview_title_text).text = title
                findViewById<TextView>(R.id.book_preview_author_text).text = author
                findViewById<TextView>(R.id.book_preview_publisher_text).text = "Publish: $published"
                findViewById<TextView>(R.id.book_preview_desc_text).text = desc
                findViewById<TextView>(R.id.book_preview_keywords_text).text = tags.joinToString(", ")
                findViewById<TextView>(R.id.book_preview_comments).text = comments.joinToString("\n\n")
                // The size is stored in kilobytes; the download call below multiplies it by 1024
                // to get bytes, so 250 becomes 256000.
                findViewById<TextView>(R.id.book_preview_book_size).text = "${downloadSize}KB"

                val imageUrl = "https://blobs.example/hi-books-store/$id.png"
                val bookImgView = findViewById<ImageView>(R.id.book_preview_cover_img)
                showImage(this@BookPreviewActivity, imageUrl, bookImgView)

                val downloadBtn = findViewById<Button>(R.id.book_preview_download_btn)
                downloadBtn.setOnClickListener {
                    // The zip is named by the book id, and the id string is also passed on its
                    // own.
                    downloadZipFile(this@BookPreviewActivity, "$id.zip", "$id", this.downloadSize * 1024, getString(R.string.please_wait), getString(R.string.book_download_message),
                        "https://blobs.example/hi-books-store/$id.zip", {
                        sendFirebaseEvent(firebaseAnalytics, "download_$id")
                        findViewById<Button>(R.id.book_preview_download_btn).text = "COMPLETED"
                        findViewById<Button>(R.id.book_preview_download_btn).isEnabled = false
                        // Inside this callback, this is the book from the enclosing with block, so
                        // the shelf gets this book.
                        updateShelf(this)
                        app.bookDownloaded(id)
                        showMessage(this@BookPreviewActivity, getString(R.string.download_finished), getString(R.string.book_download_finished_message)) {
                            val intent = Intent(this@BookPreviewActivity, BookReaderActivity::class.java)
                            // With CLEAR_TOP, a reader already in the back stack is brought
                            // forward and the activities above it are closed.
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            intent.putExtra("BookId", id)
                            intent.putExtra("PageId", 0)
                            // A promo launch may carry a section and chapter to open, each falling
                            // back to 1; otherwise the reader starts at section 1, chapter 1, page
                            // 0.
                            if (this@BookPreviewActivity.intent.getBooleanExtra("IS_BOOK_PROMO", false))
                            {
                                intent.putExtra("SectionId", this@BookPreviewActivity.intent.getIntExtra("SectionId", 1))
                                intent.putExtra("ChapterId", this@BookPreviewActivity.intent.getIntExtra("ChapterId", 1))
                            }
                            else
                            {
                                intent.putExtra("SectionId", 1)
                                intent.putExtra("ChapterId", 1)
                            }
                            startActivity(intent)
                        }
                    }, {
                        sendFirebaseEvent(firebaseAnalytics, "download_fail_$id")
                    })
                }
            }
        }
    }

    // Appends the book with default entry values to the "~~"-separated shelf list
    fun updateShelf(book: BookData)
    {
        val appPref = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)
        var shelfStr = appPref.getString("StoreShelfBooks", "")!!
        shelfStr += (if (shelfStr.isNotBlank()) "~~" else "") + "${book.id}~1~1~0~0~2~0~false"
        with (appPref.edit()) {
            putString("StoreShelfBooks", shelfStr)
            apply()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The banner is released when the screen closes.
        bannerAd?.destroy()
    }
}
