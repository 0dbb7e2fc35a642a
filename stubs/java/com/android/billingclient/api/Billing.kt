// Stand-in for Play Billing (the SkuDetails-era API), which is not served here and is not rebuilt:
// only the members this app calls. It connects with OK and answers as for an unpaid user: it holds
// no purchase unless a test's own call to addTestPurchase gives it one, and querying products,
// launching a purchase and acknowledging answer USER_CANCELED.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class Purchase(val sku: String, val purchaseToken: String) {
    /**
     * Every Purchase here reports PURCHASED and acknowledged, while in Play Billing both come from
     * the store's record of that purchase.
     */
    val purchaseState = PurchaseState.PURCHASED
    val isAcknowledged = true

    object PurchaseState {
        const val PURCHASED = 1
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?)
}

class PurchaseHistoryRecord(val sku: String)

class SkuDetails(val sku: String)

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class SkuDetailsParams private constructor(val skus: List<String>, val type: String) {
    class Builder {
        private var skus = listOf<String>()
        private var type = ""
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails?) {
    class Builder {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, purchases: MutableList<PurchaseHistoryRecord>?)
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    var isReady = false
        private set
    private val handler = Handler(Looper.getMainLooper())

    fun startConnection(stateListener: BillingClientStateListener) {
        handler.post {
            isReady = true
            stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    /**
     * skuType is ignored and every test purchase is returned, whereas Play Billing returns only
     * purchases of the requested type.
     */
    fun queryPurchases(skuType: String) =
        Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), testPurchases.toList())

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        val records = testPurchases.map { PurchaseHistoryRecord(it.sku) }.toMutableList()
        handler.post { listener.onPurchaseHistoryResponse(BillingResult(BillingResponseCode.OK), records) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        handler.post { listener.onSkuDetailsResponse(cancelled(), null) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        handler.post { listener?.onPurchasesUpdated(cancelled(), null) }
        return cancelled()
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        handler.post { listener.onAcknowledgePurchaseResponse(cancelled()) }
    }

    private fun cancelled() = BillingResult(BillingResponseCode.USER_CANCELED, "Stand-in billing: unpaid")

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        // build here checks neither this call nor a listener, while Play Billing's build throws
        // when pending purchases are not enabled or no listener is set.
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    companion object {
        private val testPurchases = mutableListOf<Purchase>()

        @JvmStatic fun newBuilder(context: Context) = Builder()

        /** For tests only: the store then holds a purchase of this product. */
        @JvmStatic fun addTestPurchase(sku: String) {
            testPurchases += Purchase(sku, "test-token-$sku")
        }

        /** For tests only: forget every purchase. */
        @JvmStatic fun clearTestPurchases() = testPurchases.clear()
    }
}
