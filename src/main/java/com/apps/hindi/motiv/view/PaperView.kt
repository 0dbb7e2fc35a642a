/*
 * Custom view that renders one PageVO through a shared RenderingEngine and writes the page counter
 * under it. The setters only store their values and do not invalidate, so new values appear on the
 * next draw.
 */
package com.apps.hindi.motiv.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.apps.hindi.motiv.reader.data.PageVO
import com.apps.hindi.motiv.reader.utils.RenderingEngine

/**
 * One page of the reader: draws its page through the engine, with "index / total" at the foot.
 */
class PaperView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var engine: RenderingEngine? = null
    private var totalPages = 0
    private var pageIndex = 0
    var currentPage: PageVO? = null
        private set

    fun setEngine(engine: RenderingEngine) {
        this.engine = engine
    }

    fun setTotalPages(totalPages: Int) {
        this.totalPages = totalPages
    }

    fun setPageIndex(pageIndex: Int) {
        this.pageIndex = pageIndex
    }

    fun setPage(page: PageVO) {
        currentPage = page
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Draws nothing until both an engine and a page have been given.
        val engine = engine ?: return
        val page = currentPage ?: return
        engine.drawPage(canvas, page)
        // The counter is centred horizontally and sits 8 dp above the bottom padding; at density 2
        // that is 16 px.
        engine.drawNote(canvas, "$pageIndex / $totalPages", width / 2f, height - paddingBottom - 8 * resources.displayMetrics.density)
    }
}
