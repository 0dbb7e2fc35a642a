/*
 * An element that carries text and its size along with the base color and position.
 */
package com.apps.hindi.motiv.reader.data

class TextElement(
    val text: String, val textSize: Float,
    color: Int, pointX: Float, pointY: Float
) : Element(color, pointX, pointY)
