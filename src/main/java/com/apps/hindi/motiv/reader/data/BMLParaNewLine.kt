/*
 * Same shape as BMLPara, so code can tell the two apart only by type.
 */
package com.apps.hindi.motiv.reader.data

data class BMLParaNewLine(var paraText: String) : BMLTag(paraText)
