/*
 * A section's id, title and chapter list; equality ignores chapters.
 */
package com.apps.hindi.motiv.data

data class SectionMeta (val id: Int, val title: String) {
    val chapters = mutableListOf<String>()
}
