/*
 * Holds a book's title, image flag and sections read from JSON by setContent, where each section
 * gets its id, title and chapter titles in array order.
 */
package com.apps.hindi.motiv.data

import com.apps.hindi.motiv.getStringArray

import org.json.JSONObject

data class BookMeta(
    val id: Int,
    var title: String = "",
    var hasImages: Boolean = false) {
    val sections = mutableListOf<SectionMeta>()

    /**
     * Appends to sections instead of replacing them, so a second call adds every section again; a
     * missing key throws and leaves the sections added so far.
     */
    fun setContent(root: JSONObject) {
        title = root.getString("title")
        hasImages = root.getBoolean("has_images")

        val sectionArray = root.getJSONArray("sections")
        (0 until sectionArray.length()).forEach {
            val sectionObj = sectionArray.getJSONObject(it)
            sections += SectionMeta(id = sectionObj.getInt("id"), title = sectionObj.getString("title")).apply {
                sectionObj.getStringArray("chapters").forEach {title ->
                    this.chapters += title
                }
            }
        }
    }
}
