/*
 * On click, opens a HelpUsDialog and passes it the three shared actions as lambdas, so its buttons
 * act the same as the standalone rate, mail and more-apps listeners.
 */
package com.apps.hindi.motiv

import android.view.View
import com.apps.hindi.motiv.dialog.HelpUsDialog

class HelpUsClickListener(
    private val activity: BookReaderActivity,
    private val rateNow: RateNowAction,
    private val mailNow: MailNowAction,
    private val moreApps: MoreAppsAction): View.OnClickListener {
    override fun onClick(p0: View?) {
        val helpUsDialog = HelpUsDialog(activity)
        helpUsDialog.show()
        helpUsDialog.setDialog({ rateNow() }, { mailNow() }, { moreApps() })
    }
}
