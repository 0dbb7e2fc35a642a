/*
 * Pairs a CommandType with its script text, and PageVO.addCommand creates these.
 */
package com.apps.hindi.motiv.reader.data

import com.apps.hindi.motiv.CommandType

data class CommandVO(var type: CommandType, var script: String)
