/*
 * Turns a paginated PageVO into positioned text and bitmap elements on first draw, then paints
 * them on a Canvas. drawPage lays the page out only when its graphicElements list is empty and
 * draws from that list every time. Colours and positions therefore stay fixed until the list is
 * cleared. Layout, drawPage and drawNote share one paint, so each sets colour and size before
 * measuring or drawing.
 */
package com.apps.hindi.motiv.reader.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import com.apps.hindi.motiv.CommandType
import com.apps.hindi.motiv.reader.data.ImageElement
import com.apps.hindi.motiv.reader.data.PageVO
import com.apps.hindi.motiv.reader.data.TextElement

/**
 * Places a page's one-line commands from the top margin down, each line taking its font size
 * plus lineSpacing as ProcessingEngine measured it, and draws them. Titles, headers and images are
 * centred in contentWidth; the page heading, the description and image notes take the secondary
 * colour. Placed elements are kept in the page until its graphicElements are cleared.
 */
class RenderingEngine(
    private val paint: Paint,
    private val lineSpacing: Float,
    private val titleFontSize: Float,
    private val headerFontSize: Float,
    private val fontSize: Float,
    private val pageHeadingFontSize: Float,
    private val contentWidth: Float,
    private var fontColor: Int,
    private var secondaryColor: Int,
    private val leftMargin: Float,
    private val topMargin: Float,
    private val hasImages: Boolean
) {

    /**
     * Affects elements placed after this call, and drawNote. Pages already laid out keep their old
     * colours.
     */
    fun setFontColor(primary: Int, secondary: Int) {
        fontColor = primary
        secondaryColor = secondary
    }

    fun drawPage(canvas: Canvas, page: PageVO) {
        if (page.graphicElements.isEmpty()) {
            layout(page)
        }
        for (element in page.graphicElements) {
            when (element) {
                is TextElement -> {
                    // Colour and size are set for each element because the shared paint still
                    // holds whatever the last element or layout step used.
                    paint.color = element.color
                    paint.textSize = element.textSize
                    canvas.drawText(element.text, element.pointX, element.pointY, paint)
                }
                is ImageElement -> canvas.drawBitmap(element.image, element.pointX, element.pointY, paint)
            }
        }
    }

    /** Draws a small note, such as the page number, centred on x with its baseline at y. */
    fun drawNote(canvas: Canvas, text: String, x: Float, y: Float) {
        paint.color = secondaryColor
        paint.textSize = pageHeadingFontSize
        canvas.drawText(text, x - paint.measureText(text) / 2, y, paint)
    }

    private fun layout(page: PageVO) {
        var y = topMargin
        for (command in page.commands) {
            if (command.type == CommandType.Image) {
                val height = ProcessingEngine.scaledImageHeight(command.script, contentWidth)
                // With hasImages false or an unreadable file nothing is drawn. y still advances by
                // the measured height, which keeps the following lines where ProcessingEngine
                // counted them.
                val image = if (hasImages && height > 0) loadImage(command.script, height) else null
                if (image != null) {
                    page.graphicElements += ImageElement(image, fontColor, leftMargin, y)
                }
                y += height + lineSpacing
                continue
            }
            val size = ProcessingEngine.fontSizeOf(command.type, pageHeadingFontSize, titleFontSize, headerFontSize, fontSize)
            val color = when (command.type) {
                CommandType.ChapterPageHeading, CommandType.ChapterDesc, CommandType.ImageCR -> secondaryColor
                else -> fontColor
            }
            paint.textSize = size
            val centred = command.type == CommandType.ChapterTitle || command.type == CommandType.ChapterPageHeading ||
                    command.type == CommandType.Header1 || command.type == CommandType.Header2 || command.type == CommandType.Header3
            // Example: leftMargin 20, contentWidth 300 and a title 100 wide give x = 20 + (300 -
            // 100) / 2 = 120.
            val x = if (centred) leftMargin + (contentWidth - paint.measureText(command.script)) / 2 else leftMargin
            // drawText takes a baseline, so y + size puts the baseline one font size below the top
            // of the line.
            page.graphicElements += TextElement(command.script, size, color, x, y + size)
            y += size + lineSpacing
        }
    }

    private fun loadImage(path: String, height: Float): Bitmap? {
        val bitmap = BitmapFactory.decodeFile(path) ?: return null
        // createScaledBitmap rejects a zero height, hence the floor of 1 for images shorter than
        // one pixel.
        return Bitmap.createScaledBitmap(bitmap, contentWidth.toInt(), height.toInt().coerceAtLeast(1), true)
    }
}
