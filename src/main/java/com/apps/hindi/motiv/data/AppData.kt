/*
 * Pager item that also carries an app id and image address, read from "app_id" and "img" after the
 * base fields.
 */
package com.apps.hindi.motiv.data

import org.json.JSONObject

data class AppData(
    var appId: String = "",
    var appImgURL: String = ""
) : PagerData() {

    override fun set(jsonObject: JSONObject) {
        super.set(jsonObject)
        appId = jsonObject.getString("app_id")
        appImgURL = jsonObject.getString("img")
    }
}
