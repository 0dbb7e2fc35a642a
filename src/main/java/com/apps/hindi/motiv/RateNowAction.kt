/*
 * Opens the Play Store through openPlayStore for this app's own package name.
 */
package com.apps.hindi.motiv

class RateNowAction(private val activity: BookReaderActivity): () -> Unit {
    override fun invoke() {
        val packageName = activity.packageName
        openPlayStore(activity, packageName)
    }
}
