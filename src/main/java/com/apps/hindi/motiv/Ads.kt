/*
 * Flags and placement ids that decide which ad network the reader tries, plus two helpers: one
 * logs an analytics event with no parameters, and the other puts an Audience Network banner into a
 * layout and starts loading it.
 */
package com.apps.hindi.motiv

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics

/** AdMob loads the reader's interstitial first; Audience Network is the other network. */
const val isAdmobPriority = true

/** When the first network fails to load, the reader tries the other one. */
const val isAdsFallback = true

/** AdMob's interstitial unit (Google's published test unit). */
const val adIdInterstitial = "ca-app-pub-3940256099942544/1033173712"

/** Audience Network's interstitial placement. */
const val fanIdInterstitial = "IMG_16_9_APP_INSTALL#reader_interstitial"

/** Audience Network's banner placement on the list screens. */
const val fanIdBanner = "IMG_16_9_APP_INSTALL#reader_banner"

fun sendFirebaseEvent(analytics: FirebaseAnalytics, name: String) {
    analytics.logEvent(name, Bundle())
}

/**
 * Adds an Audience Network banner to the container and loads it. The caller destroys it with its
 * screen.
 */
fun showBanner(activity: Activity, container: LinearLayout): AdView {
    val adView = AdView(activity, fanIdBanner, AdSize.BANNER_HEIGHT_50)
    // The view joins the container before it loads. The returned view is the one the caller must
    // destroy along with its screen.
    container.addView(adView)
    adView.loadAd()
    return adView
}
