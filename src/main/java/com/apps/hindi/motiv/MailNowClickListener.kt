/*
 * Runs the shared MailNowAction when its view is clicked.
 */
package com.apps.hindi.motiv

import android.view.View

class MailNowClickListener(private val mailNow: MailNowAction): View.OnClickListener {
    override fun onClick(p0: View?) {
        mailNow()
    }
}
