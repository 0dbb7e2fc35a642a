/*
 * Extension getters that read a JSON array stored under a key into a Kotlin array, one element at
 * a time in index order.
 */
package com.apps.hindi.motiv

import org.json.JSONObject

/**
 * The string array under key. A missing key throws JSONException, like the other getters.
 */
fun JSONObject.getStringArray(key: String): Array<String> {
    val array = getJSONArray(key)
    // An empty JSON array gives an empty array.
    return Array(array.length()) { array.getString(it) }
}

/**
 * The int array under key. A missing key or a value that is not a number throws JSONException.
 */
fun JSONObject.getIntArray(key: String): Array<Int> {
    val array = getJSONArray(key)
    return Array(array.length()) { array.getInt(it) }
}
