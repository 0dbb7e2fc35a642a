/*
 * Builds the reading-tools dialog: three radio groups and a brightness bar, each reporting the
 * user's changes to handlers the caller passes in. Call setDialog before setHandlers.
 * RadioGroup.check fires the change listener, so marking the current choices after the handlers
 * are set would report them as if the user had chosen them.
 */
package com.apps.hindi.motiv.dialog

import android.content.Context
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import com.apps.hindi.motiv.PageLayout
import com.apps.hindi.motiv.R

/**
 * The reading tools: font size (0-4), font face (0 is the default face, i the font_names entry
 * i - 1), background (a PageLayout value) and a brightness bar from 0 to 255.
 */
class ReadSettingsDialog(context: Context) : ColumnDialog(context) {
    private val fontSizes = listOf("Very small", "Small", "Medium", "Large", "Very large")
    private val fontFaces = listOf("Default") +
            context.resources.getStringArray(R.array.font_names).map { it.substringAfterLast('/').substringBeforeLast('.') }
    private val backgrounds = PageLayout.values().map { it.name }

    private val fontSizeGroup = addChoices("Font size", fontSizes)
    private val fontFaceGroup = addChoices("Font face", fontFaces)
    private val backgroundGroup = addChoices("Background", backgrounds)
    private val brightnessBar: SeekBar

    init {
        titleView.text = "Reading tools"
        addText("Brightness")
        brightnessBar = add(SeekBar(context).apply { max = 255 })
    }

    private fun addChoices(label: String, names: List<String>): RadioGroup {
        addText(label)
        val group = add(RadioGroup(context))
        names.forEachIndexed { i, name ->
            group.addView(RadioButton(context).apply { id = i + 1; text = name })
        }
        return group
    }

    /** Marks the current choices. */
    fun setDialog(fontSize: Int, fontFace: Int, background: Int) {
        // For example, fontSize 2 checks id 3, which is the Medium button.
        fontSizeGroup.check(fontSize + 1)
        fontFaceGroup.check(fontFace + 1)
        backgroundGroup.check(background + 1)
    }

    /** Each handler gets the index the user chose. */
    fun setHandlers(onFontSize: (Int) -> Unit, onFontFace: (Int) -> Unit, onBackground: (Int) -> Unit) {
        fontSizeGroup.setOnCheckedChangeListener { _, id -> onFontSize(id - 1) }
        fontFaceGroup.setOnCheckedChangeListener { _, id -> onFontFace(id - 1) }
        backgroundGroup.setOnCheckedChangeListener { _, id -> onBackground(id - 1) }
    }

    fun setBrightness(progress: Int, onChange: (Int) -> Unit, onStop: () -> Unit) {
        brightnessBar.progress = progress
        brightnessBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {
                // Only the user's drags reach onChange; setting progress from code above does not.
                if (fromUser) onChange(value)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            // onStop runs once the finger lifts, after the last onChange.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                onStop()
            }
        })
    }
}
