/*
 * Base of every BML content node, where script holds the text that each subclass seeds from a
 * constructor argument.
 */
package com.apps.hindi.motiv.reader.data

open class BMLTag(var script: String)
