/*
 * Collects web console messages and renders them as an HTML fragment. Each message becomes one
 * paragraph with an icon name for its level, an optional source link and the escaped message text.
 * Messages stay in insertion order until clear is called.
 */
package com.obvavik.peregrine.web

import android.text.TextUtils
import android.webkit.ConsoleMessage
import java.util.ArrayList

class ConsoleLog {
    private val messages = ArrayList<ConsoleMessage>()

    fun clear() {
        messages.clear()
    }

    fun add(message: ConsoleMessage): Boolean {
        return messages.add(message)
    }

    override fun toString(): String {
        val stringBuilder =
            StringBuilder()
        for (message in this.messages) {
            stringBuilder.append("<p class=\"item\"><i style=\"float:left;margin-right:4px;\" class=\"material-icons\">")
            stringBuilder.append(
                when (message.messageLevel()) {
                    ConsoleMessage.MessageLevel.ERROR -> "error"
                    ConsoleMessage.MessageLevel.WARNING -> "warning"
                    else -> "info_outline"
                }
            )
            stringBuilder.append("</i> ")
            val baseName = message.sourceId().substring(message.sourceId().lastIndexOf("/") + 1)
            // The link is written only when the source has a file name and a nonzero line number.
            if (!baseName.isEmpty() && message.lineNumber() != 0) {
                stringBuilder.append(
                    "<a href=\"" + TextUtils.htmlEncode(message.sourceId()) + "\">" + TextUtils.htmlEncode(
                        message.sourceId().substring(
                            message.sourceId().lastIndexOf(
                                "/"
                            ) + 1
                        )
                    ) + " (" + message.lineNumber() + ")</a><br>"
                )
            }
            // The text is HTML-escaped first so it cannot add markup, then each newline becomes a
            // <br>.
            stringBuilder.append(
                TextUtils.htmlEncode(message.message()).replace("\\n".toRegex(), "<br>") + "</p>"
            )
        }
        return stringBuilder.toString()
    }

}
