// Stand-in for the Google Mobile Ads interstitial API (the InterstitialAd era), which is not
// served here and is not rebuilt: only the members this app calls. Loading reports loaded on the
// main looper (or fails when a test sets failLoading); show() reports the ad closed, as a user who
// closes it at once.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(p0: LoadAdError?) {}
}

class LoadAdError(val code: Int, val message: String) {
    override fun toString() = "LoadAdError($code, $message)"
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class InterstitialAd(context: Context) {
    /**
     * loadAd runs even while this is blank, whereas the SDK's InterstitialAd throws
     * IllegalStateException when loadAd comes before an ad unit ID is set.
     */
    var adUnitId: String = ""
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    private val handler = Handler(Looper.getMainLooper())

    fun loadAd(request: AdRequest) {
        handler.post {
            if (failLoading) {
                adListener?.onAdFailedToLoad(LoadAdError(3, "No fill"))
            } else {
                isLoaded = true
                adListener?.onAdLoaded()
            }
        }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        shownCount++
        handler.post { adListener?.onAdClosed() }
    }

    companion object {
        /** Set by a test to make every load fail. */
        @JvmField var failLoading = false
        /** How many interstitials have been shown. */
        @JvmField var shownCount = 0
    }
}
