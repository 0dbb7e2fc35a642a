/*
 * A page's title and description, read from JSON by an overridable set.
 */
package com.apps.hindi.motiv.data

import org.json.JSONObject

open class PagerData {
    var title = ""
    var desc = ""

    open fun set(jsonObject: JSONObject) {
        title = jsonObject.getString("title")
        desc = jsonObject.getString("desc")
    }
}
