/*
 * One search hit: a matching line plus its section and chapter position.
 */
package com.apps.hindi.motiv.data

data class BookSearchData(val sectionTitle: String, val chapterTitle: String, val lineContent: String, val sectionIndex: Int, val chapterIndex: Int)
