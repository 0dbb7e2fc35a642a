/*
 * Builds LaunchActivity and runs the main looper until the store catalog has loaded or 20 seconds
 * have passed. It then walks the window's view tree and prints it as text, with list rows rendered
 * through their adapter.
 */
package com.apps.hindi.motiv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: opens the app as the launcher does and prints what its home screen shows,
 * once the catalog has come from the store server. Not part of the test run (mvn test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.launch_store_list)
        // The loop treats a storeData version of 0 as not loaded yet; the server's answer is
        // handled on the main looper, hence the idle each round. The screen is printed even after
        // a timeout.
        val deadline = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < deadline && activity.app().storeData.version == 0) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("==== ${activity.getString(R.string.app_name)}: home screen ====")
        printView(activity.window.decorView, list)
    }

    private fun LaunchActivity.app() = application as ReaderApplication

    private fun printView(view: View, list: ListView) {
        // Branch order matters: EditText is a TextView and AdapterView is a ViewGroup, so the
        // narrower checks come first. Clickable texts such as buttons print in brackets.
        when {
            view is EditText -> println("[field: ${view.hint}]")
            view is TextView && view.text.isNotEmpty() && view.visibility == View.VISIBLE -> println(
                if (view.isClickable) "[${view.text}]" else view.text
            )
            // Each row is built with a null convertView, so every adapter item prints, whether or
            // not it is on screen.
            view is AdapterView<*> -> for (i in 0 until view.adapter.count) {
                printView(view.adapter.getView(i, null, view), list)
                println("----")
            }
            view is ViewGroup -> for (i in 0 until view.childCount) printView(view.getChildAt(i), list)
        }
    }
}
