package com.obvavik.peregrine.blocking

import com.obvavik.peregrine.url.TimeUtils
import com.obvavik.peregrine.url.UrlUtils

import java.net.MalformedURLException
import java.util.Calendar

import org.json.JSONArray
import org.json.JSONException

/**
 * A model to represent an entry in a history list.
 */
class HistoryEntry {
    /**
     * An optional value to store the associated type.
     */
    var type: Int
        private set
    /**
     * The URL for this HistoryEntry.
     */
    var url = ""
        /**
         * Long values are shortened on assignment, so url may not be the full original.
         */
        private set(url) { field = trimText(url) }
    /**
     * The Title for this HistoryEntry.
     */
    var title = ""
        private set(title) { field = trimText(title) }

    var date: Calendar? = null
        private set

    /**
     * Given a string construct a HistoryEntry object around the string.
     */
    constructor(element: String, type: Int = 0) {
        // Input starting with "[" is a JSON array of url, title and optionally three ints for the
        // date; anything else is a bare URL.
        if (!element.startsWith("[")) {
            this.url = element
            title = (try { UrlUtils.getFileName(url) } catch (ex: MalformedURLException) { url }).ifEmpty { url }
            this.type = type
        } else try {
            val json = JSONArray(element)
            this.url = json.getString(0)
            val storedTitle = json.getString(1)
            val fileName = try {
                UrlUtils.getFileName(url)
            } catch (ex: MalformedURLException) { url }
            title = storedTitle.ifEmpty { fileName.ifEmpty { url } }
            // More than two elements means indexes 2 to 4 must all exist; a shorter array throws
            // and the entry is emptied.
            if (json.length() > 2) {
                date = TimeUtils.instance.createCalendar(json.getInt(2), json.getInt(3), json.getInt(4))
            }
            this.type = type
        } catch (ignored: JSONException) {
            // Unparsable input yields an empty entry, which isSpecialPage reports as special.
            this.type = type
            url = ""
            title = ""
        }
    }

    /**
     * @return True for empty entries, data: URLs and release pages. False otherwise.
     */
    val isSpecialPage: Boolean
        get() = if ((url.isEmpty() && title.isEmpty()) || url.startsWith("data:") || url.startsWith("https://browser.example/release/") || title.startsWith("data:")) true else title.startsWith("https://browser.example/release/")

    /**
     * Trim the text to make it look neat on the UI.
     * @param text The text to be trimmed.
     * @return The neatly trimmed text.
     */
    private fun trimText(text: String): String =
        if (text.length > 103) text.substring(0, 50) + "..." + text.substring(text.length - 50)
        else text
}
