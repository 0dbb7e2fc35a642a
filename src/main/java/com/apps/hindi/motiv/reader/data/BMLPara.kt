/*
 * A paragraph tag whose script starts as the paragraph text.
 */
package com.apps.hindi.motiv.reader.data

data class BMLPara(var paraText: String) : BMLTag(paraText)
