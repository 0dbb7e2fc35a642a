/*
 * Runs the shared RateNowAction when its view is clicked.
 */
package com.apps.hindi.motiv

import android.view.View

class RateNowClickListener(private val rateNow: RateNowAction): View.OnClickListener {
    override fun onClick(p0: View?) {
        rateNow()
    }
}
