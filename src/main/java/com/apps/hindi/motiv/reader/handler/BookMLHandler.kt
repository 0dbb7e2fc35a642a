/*
 * Builds one BMLChapter in place from parser callbacks. Headers, paragraphs and images are
 * appended to chapter.contents in the order they arrive, while title, description and page heading
 * each overwrite a single field. The start and end callbacks do nothing, so the caller reads the
 * finished chapter from the chapter property once parsing returns.
 */
package com.apps.hindi.motiv.reader.handler

import com.apps.hindi.motiv.reader.data.BMLChapter
import com.apps.hindi.motiv.reader.data.BMLHeader
import com.apps.hindi.motiv.reader.data.BMLImg
import com.apps.hindi.motiv.reader.data.BMLPara
import com.apps.hindi.motiv.reader.data.BMLParaNewLine

class BookMLHandler(val chapter: BMLChapter) : IBookMLHandler {

    /**
     * All three header levels produce the same BMLHeader, so the level is not kept in the content
     * list.
     */
    override fun onHeader1(header: String) {
        chapter.contents.add(BMLHeader(header))
    }

    override fun onHeader2(header: String) {
        chapter.contents.add(BMLHeader(header))
    }

    override fun onHeader3(header: String) {
        chapter.contents.add(BMLHeader(header))
    }

    override fun onPara(para: String) {
        chapter.contents.add(BMLPara(para))
    }

    /**
     * Continuation lines get their own type, so they stay distinguishable from the opening line of
     * a paragraph.
     */
    override fun onParaLine(para: String) {
        chapter.contents.add(BMLParaNewLine(para))
    }

    override fun onTitle(title: String) {
        chapter.title = title
    }

    override fun endChapter() {

    }

    override fun onDesc(chapterDesc: String) {
        chapter.description = chapterDesc
    }

    override fun onPageHeading(heading: String) {
        chapter.pageHeading = heading
    }

    override fun startChapter(chapterId: String) {

    }

    override fun startDocument(title: String) {

    }

    override fun endDocument() {

    }

    override fun onImg(url: String) {
        // The credit starts empty and is filled in only if an onImgCr call follows directly.
        chapter.contents.add(BMLImg(url, ""))
    }

    override fun onImgCr(cr: String) {
        // Only applies when the most recent content item is an image
        val lastItem = chapter.contents.lastOrNull()
        // If the credit arrives after a paragraph or header instead, it is silently dropped.
        if (lastItem is BMLImg) {
            lastItem.copyRightReference = cr
        }
    }
}
