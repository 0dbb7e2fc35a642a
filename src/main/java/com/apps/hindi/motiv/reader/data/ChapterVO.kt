/*
 * A chapter held as a mutable list of laid-out pages.
 */
package com.apps.hindi.motiv.reader.data

class ChapterVO {

    val pages = mutableListOf<PageVO>()

}
