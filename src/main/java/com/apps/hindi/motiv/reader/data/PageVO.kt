/*
 * A page holding its commands and graphic elements, where addCommand reorders its text-first
 * arguments into CommandVO's type-first constructor.
 */
package com.apps.hindi.motiv.reader.data

import com.apps.hindi.motiv.CommandType

class PageVO {

    val commands = mutableListOf<CommandVO>()
    val graphicElements = mutableListOf<Element>()

    fun addCommand(text: String, type: CommandType) {
        commands.add(CommandVO(type, text))
    }

}
