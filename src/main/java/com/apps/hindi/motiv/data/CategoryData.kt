/*
 * A store category whose set reads the "name" and "desc" keys, leaving pageData untouched.
 */
package com.apps.hindi.motiv.data

import org.json.JSONObject

data class CategoryData(var title: String = "", var desc: String = "", val pageData: MutableList<PagerData> = mutableListOf()) {
    fun set(jsonObject: JSONObject) {
        title = jsonObject.getString("name")
        desc = jsonObject.getString("desc")
    }
}
