/*
 * Callbacks that a line-based book parser invokes for document, chapter, metadata and content
 * markers, leaving each implementation to decide what gets stored.
 */
package com.apps.hindi.motiv.reader.handler

interface IBookMLHandler {
    fun onHeader1(header: String)
    fun onHeader2(header: String)
    fun onHeader3(header: String)

    fun onPara(para: String)
    fun onParaLine(para: String)

    fun onTitle(title: String)
    fun onDesc(chapterDesc: String)
    fun onPageHeading(heading: String)
    fun endChapter()
    fun startChapter(chapterId: String)

    fun startDocument(title: String)
    fun endDocument()

    fun onImg(url: String)
    fun onImgCr(cr: String)
}
