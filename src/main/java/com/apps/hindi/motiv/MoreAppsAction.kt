/*
 * Wraps openPlayStoreChannel as a reusable action bound to the activity.
 */
package com.apps.hindi.motiv

class MoreAppsAction(private val activity: BookReaderActivity): () -> Unit {
    override fun invoke() {
        openPlayStoreChannel(activity)
    }
}
