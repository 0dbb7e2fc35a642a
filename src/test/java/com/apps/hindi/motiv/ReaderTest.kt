package com.apps.hindi.motiv

import android.content.Intent
import android.os.Looper
import android.widget.ViewAnimator
import com.apps.hindi.motiv.reader.data.TextElement
import com.apps.hindi.motiv.view.PaperView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.graphics.Bitmap
import android.graphics.Canvas

@RunWith(RobolectricTestRunner::class)
class ReaderTest {

    @Test
    fun firstRunShowsTourThenFirstPageOfPackagedBook() {
        val activity = Robolectric.buildActivity(BookReaderActivity::class.java, Intent()).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val tour = ShadowDialog.getLatestDialog()
        tour.dismiss()
        shadowOf(Looper.getMainLooper()).idle()

        val page = activity.findViewById<PaperView>(R.id.leftPage)
        page.draw(Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)))
        val texts = page.currentPage!!.graphicElements.filterIsInstance<TextElement>().map { it.text }
        println(texts)
        println("pages: " + activity.chapter!!.pages.size)
        assertTrue(texts.contains("समय का मूल्य"))
    }
}
