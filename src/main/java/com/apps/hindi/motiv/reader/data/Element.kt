/*
 * Base drawable item that holds a color and x, y coordinates.
 */
package com.apps.hindi.motiv.reader.data

open class Element(val color: Int, val pointX: Float, val pointY: Float)
