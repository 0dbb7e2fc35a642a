/*
 * Shared helpers for the Robolectric tests. They run the main looper, reach the app and its
 * preferences, open the reader and build its intents, send touches and clicks, and find views in a
 * tree. Most helpers idle the main looper after acting, so posted work has run before the test
 * checks.
 */
package com.apps.hindi.motiv

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ViewAnimator
import com.apps.hindi.motiv.reader.data.TextElement
import com.apps.hindi.motiv.view.PaperView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until condition holds, for work that crosses threads (the network). */
fun waitUntil(condition: () -> Boolean) {
    // Gives up after 20 seconds by throwing from check. Each round sleeps 20 ms so background
    // threads can progress, then idles so their posted results run.
    val deadline = System.currentTimeMillis() + 20000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting" }
        Thread.sleep(20)
        idle()
    }
}

fun app() = RuntimeEnvironment.getApplication() as ReaderApplication

/**
 * Mode 0 is Context.MODE_PRIVATE; the tests read the app's saved place and shelf from this file.
 */
fun prefs(): SharedPreferences = app().getSharedPreferences("whiture.reader.pref", 0)

/** The reader as an intent opens it, past the first-run tour unless tour is true. */
fun openReader(intent: Intent = Intent(), tour: Boolean = false): BookReaderActivity {
    // commit writes at once, before the activity reads the flag during setup.
    if (!tour) prefs().edit().putBoolean("PrefUserShownGesturesHelp", true).commit()
    val activity = Robolectric.buildActivity(BookReaderActivity::class.java, intent).setup().get()
    idle()
    return activity
}

fun readerIntent(bookId: Int, sectionId: Int, chapterId: Int, pageId: Int = 0): Intent =
    Intent(app(), BookReaderActivity::class.java).putExtra("BookId", bookId).putExtra("SectionId", sectionId)
        .putExtra("ChapterId", chapterId).putExtra("PageId", pageId)

/** The texts that the page on show draws. */
fun BookReaderActivity.shownTexts(): List<String> {
    val paper = findViewById<ViewAnimator>(R.id.pageAnimator).currentView as PaperView
    // A draw into an off-screen 320 by 470 bitmap runs before currentPage is read.
    paper.draw(Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)))
    return paper.currentPage!!.graphicElements.filterIsInstance<TextElement>().map { it.text }
}

/** A finger put down at x and lifted dx further right (negative: left). */
fun BookReaderActivity.drag(x: Float, dx: Float) {
    val pages = findViewById<View>(R.id.pageAnimator)
    val time = SystemClock.uptimeMillis()
    // Down and up are 50 ms apart with no moves between, both at y 200; the lift point is x + dx.
    pages.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 200f, 0))
    pages.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x + dx, 200f, 0))
    idle()
}

/**
 * Goes from x 250 to 50, leftwards; swipeToPrevious goes from 50 to 250.
 */
fun BookReaderActivity.swipeToNext() = drag(250f, -200f)

fun BookReaderActivity.swipeToPrevious() = drag(50f, 200f)

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

/**
 * Pops the next intent the activity started, or null when none is left.
 */
fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

/** Every view of the given type in this tree. */
fun <T : View> View.all(type: Class<T>): List<T> {
    val found = mutableListOf<T>()
    // Depth first, this view before its children.
    if (type.isInstance(this)) found += type.cast(this)!!
    if (this is android.view.ViewGroup) for (i in 0 until childCount) found += getChildAt(i).all(type)
    return found
}

/** Taps the back arrow of the toolbar with this id. */
fun Activity.tapBackArrow(toolbar: Int) {
    // single throws unless the toolbar holds exactly one ImageButton.
    findViewById<View>(toolbar).all(android.widget.ImageButton::class.java).single().performClick()
}

/** Presses the dialog's button with this label. */
fun android.app.Dialog.press(label: String) {
    window!!.decorView.all(android.widget.Button::class.java).first { it.text == label }.performClick()
    idle()
}
