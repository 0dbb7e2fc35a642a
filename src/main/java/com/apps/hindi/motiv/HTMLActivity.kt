/*
 * Shows a web page in a WebView, taking its source from intent extras in a fixed order: an asset
 * name under HTML_ASSETS, then url, then notif_url. Each load sends an analytics event named
 * "html_" plus that source. Only the url path also loads an image from img_url into the header
 * image view. With none of the three extras set, a dialog appears and its OK button closes the
 * screen.
 */
package com.apps.hindi.motiv

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.facebook.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics

class HTMLActivity : AppCompatActivity() {

    private var bannerAd: AdView? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val url = intent.getStringExtra("url")
        val imgUrl = intent.getStringExtra("img_url")
        val htmlAsset = intent.getStringExtra("HTML_ASSETS")
        val notifUrl = intent.getStringExtra("notif_url")

        // The first non-null extra wins, and an asset name is resolved under the app's assets
        // folder.
        if (htmlAsset != null) {
            findViewById<WebView>(R.id.web_view_html).loadUrl("file:///android_asset/" + htmlAsset)
            sendFirebaseEvent(firebaseAnalytics, "html_" + htmlAsset)

        } else if (url != null) {
            findViewById<WebView>(R.id.web_view_html).loadUrl(url)
            sendFirebaseEvent(firebaseAnalytics, "html_" + url)
            if (imgUrl != null) {
                showImage(this, imgUrl, findViewById<ImageView>(R.id.img_detail_html))
            }
        } else if (notifUrl != null) {
            findViewById<WebView>(R.id.web_view_html).loadUrl(notifUrl)
            sendFirebaseEvent(firebaseAnalytics, "html_" + notifUrl)
        } else {
            informUser(
                    this@HTMLActivity,
                    "மன்னிக்கவும்",
                    "தங்கள் தேடிய தகவல் எங்களிடம் தற்போது இல்லை",
                    "OK" to {
                        // Closing here means the screen never stays open with an empty WebView.
                        runOnUiThread { finish() }
                    }
            )
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        this.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        bannerAd?.destroy()
    }
}
