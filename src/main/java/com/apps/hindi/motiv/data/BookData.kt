/*
 * Store book entry. set fills the base pager fields first, then the book's own fields from JSON,
 * and hasKeyword tests a search word against the book's text.
 */
package com.apps.hindi.motiv.data

import com.apps.hindi.motiv.getStringArray

import java.util.Locale

import org.json.JSONObject

data class BookData(
    var id: Int = 0,
    var downloadSize: Int = 0,
    var published: String = "",
    var price: String = "",
    var author: String = "",
    var tags: Array<String> = arrayOf(),
    var comments: Array<String> = arrayOf()

) : PagerData() {

    override fun set(jsonObject: JSONObject) {
        super.set(jsonObject)
        // getInt and getString throw a JSONException when a key is missing, so every key read here
        // must be present. Note that "size" fills downloadSize.
        id = jsonObject.getInt("id")
        downloadSize = jsonObject.getInt("size")
        published = jsonObject.getString("published")
        price = jsonObject.getString("price")
        author = jsonObject.getString("author")
        tags = jsonObject.getStringArray("tags")
        comments = jsonObject.getStringArray("comments")
    }

    // case-insensitive match against title, description, tags and comments
    fun hasKeyword(word: String): Boolean {
        // Both sides are lowercased in the default locale, so the word "Mann" matches a title
        // containing "MANN".
        val k = word.lowercase(Locale.getDefault())
        var s = title.lowercase(Locale.getDefault())
        if (s.contains(k)) return true
        s = desc.lowercase(Locale.getDefault())
        if (s.contains(k)) return true

        // Tags are joined with spaces, so a phrase that spans two neighbouring tags also matches;
        // for example, "a b" matches the tags "a" and "b".
        s = tags.joinToString(separator = " ").lowercase(Locale.getDefault())
        if(s.contains(k)) return true

        s = comments.joinToString(separator = " ").lowercase(Locale.getDefault())
        return s.contains(k)
    }
}
