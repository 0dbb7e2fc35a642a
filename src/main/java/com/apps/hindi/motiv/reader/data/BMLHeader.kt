/*
 * A header tag whose script starts as the same text as header.
 */
package com.apps.hindi.motiv.reader.data

data class BMLHeader(var header: String) : BMLTag(header)
