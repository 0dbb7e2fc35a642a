/*
 * Logs the response code and debug message of a purchase acknowledgement, and does nothing else
 * with the result.
 */
package com.apps.hindi.motiv

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult

object AcknowledgePurchaseListener : AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        Log.d("WHILOGS", "billingResult: " + billingResult.responseCode + ", " + billingResult.debugMessage)
    }
}
