// Stand-in for Firebase Analytics, which is not served here and is not rebuilt: only the members
// this app calls. Events are kept in memory instead of being sent anywhere.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {

    /**
     * params is ignored and only the name is kept.
     */
    fun logEvent(name: String, params: Bundle?) {
        events += name
    }

    companion object {
        private val instance = FirebaseAnalytics()

        /** Names of the events logged so far, oldest first. */
        val events = mutableListOf<String>()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
