// Stand-in for the Audience Network SDK (interstitial and banner AdView), which is not served
// here and is not rebuilt: only the members this app calls. Loading reports loaded on the main
// looper (or an error when a test sets failLoading); show() reports the ad displayed and then
// dismissed, as a user who closes it at once. The banner is a plain grey strip marked "Ad".
package com.facebook.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView

interface Ad

class AdError(val errorCode: Int, val errorMessage: String)

interface InterstitialAdListener {
    fun onInterstitialDisplayed(p0: Ad?)
    fun onInterstitialDismissed(p0: Ad?)
    fun onError(p0: Ad?, p1: AdError?)
    fun onAdLoaded(p0: Ad?)
    fun onAdClicked(p0: Ad?)
    fun onLoggingImpression(p0: Ad?)
}

class InterstitialAd(context: Context, val placementId: String) : Ad {
    var isAdLoaded = false
        private set
    private var listener: InterstitialAdListener? = null
    private val handler = Handler(Looper.getMainLooper())

    fun buildLoadAdConfig() = InterstitialAdLoadConfigBuilder()

    fun loadAd(config: InterstitialLoadAdConfig) {
        listener = config.listener
        handler.post {
            if (failLoading) {
                listener?.onError(this, AdError(1001, "No fill"))
            } else {
                isAdLoaded = true
                listener?.onAdLoaded(this)
            }
        }
    }

    fun show(): Boolean {
        if (!isAdLoaded) return false
        isAdLoaded = false
        shownCount++
        handler.post {
            listener?.onInterstitialDisplayed(this)
            listener?.onInterstitialDismissed(this)
        }
        return true
    }

    fun destroy() {
        listener = null
        isAdLoaded = false
    }

    class InterstitialLoadAdConfig(val listener: InterstitialAdListener?)

    class InterstitialAdLoadConfigBuilder {
        private var listener: InterstitialAdListener? = null
        fun withAdListener(listener: InterstitialAdListener) = apply { this.listener = listener }
        fun build() = InterstitialLoadAdConfig(listener)
    }

    companion object {
        /** Set by a test to make every load fail. */
        @JvmField var failLoading = false
        /** How many interstitials have been shown. */
        @JvmField var shownCount = 0
    }
}

enum class AdSize(val height: Int) { BANNER_HEIGHT_50(50) }

class AdView(context: Context, val placementId: String, val adSize: AdSize) : TextView(context) {
    var isDestroyed = false
        private set

    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.LTGRAY)
        height = (adSize.height * context.resources.displayMetrics.density).toInt()
    }

    /**
     * Does nothing, so no banner is ever requested and no listener hears of a load, unlike the
     * SDK's AdView, whose loadAd fetches a banner from the network.
     */
    fun loadAd() {}

    /**
     * Only sets the flag; the SDK's AdView.destroy also releases the ad's resources.
     */
    fun destroy() {
        isDestroyed = true
    }
}
