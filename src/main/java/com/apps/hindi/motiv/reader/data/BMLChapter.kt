/*
 * A numbered chapter whose tag script is its id as text, with child tags held in contents.
 */
package com.apps.hindi.motiv.reader.data

data class BMLChapter(
    val id: Int,
    var title: String = "",
    var description: String = "",
    var pageHeading: String = ""
) : BMLTag(id.toString()) {

    val contents = mutableListOf<BMLTag>()

}
