/*
 * An element that carries a bitmap along with the base color and position.
 */
package com.apps.hindi.motiv.reader.data

import android.graphics.Bitmap

class ImageElement(
    val image: Bitmap, color: Int, pointX: Float,
    pointY: Float
) : Element(color, pointX, pointY)
