/*
 * Once the billing connection is ready, checks whether the in-app product named by the iapp_id
 * string resource is owned, and if so marks ads as removed on the app. Locally cached purchases
 * are checked first. The purchase history is queried asynchronously only when no cached purchase
 * matches. A match in either place ends the search.
 */
package com.apps.hindi.motiv

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

class BillingSetupListener(private val activity: BookReaderActivity): BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Any other setup result leaves the ads state unchanged.
        if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
            val queryPurchaseResult = activity.billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            val products = queryPurchaseResult.purchasesList
            if (products != null) {
                for (product in products) {
                    if (product.sku == activity.resources.getString(R.string.iapp_id)) {
                        activity.app.setAdsRemoved()
                        return
                    }
                }
            }
            activity.billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP
            ) { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (product in purchases) {
                        if (product.sku == activity.resources.getString(R.string.iapp_id)) {
                            activity.app.setAdsRemoved()
                            // Leaves only the callback lambda, so the loop stops after the first
                            // match.
                            return@queryPurchaseHistoryAsync
                        }
                    }
                }
            }
        }
    }

    override fun onBillingServiceDisconnected() {
    }
}
