/*
 * Runs the shared MoreAppsAction when its view is clicked.
 */
package com.apps.hindi.motiv

import android.view.View

class MoreAppsClickListener(private val moreApps: MoreAppsAction): View.OnClickListener {
    override fun onClick(p0: View?) {
        moreApps()
    }
}
