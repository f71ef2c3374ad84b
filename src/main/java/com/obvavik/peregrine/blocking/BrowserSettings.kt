/*
 * Stores browser settings, block-list host data and browsing records in Android SharedPreferences,
 * reached through a weakly held Context, so once that Context is gone, writes do nothing and reads
 * return the entry's default. Each setting is a two-element array of key and default value kept in
 * the companion object. Readers take such an array, writers take only the key, and resolveFileName
 * picks the preferences file that holds each key. Lists are stored as JSON array strings and
 * parsed back on read. Creating an instance clears the old host files and cross-stored keys.
 */
package com.obvavik.peregrine.blocking

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.obvavik.peregrine.url.TimeUtils
import java.lang.ref.WeakReference
import java.text.ParseException
import java.util.Calendar
import java.util.Date
import org.json.JSONArray
import org.json.JSONException

class BrowserSettings(private val context: WeakReference<Context>) {

    /**
     * Construction wipes the standalone "safeBrowsingHosts" and "adBlockingHosts" files
     * completely; apply writes to disk asynchronously, so that work may finish after the
     * constructor returns.
     */
    init {
        //Clear the stored host preferences
        context.get()?.getSharedPreferences("safeBrowsingHosts", Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
        context.get()?.getSharedPreferences("adBlockingHosts", Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
        // resolveFileName gives each block-list type its own file named after it, so this removes
        // the "adBlockingHosts" key from the safe-browsing file, and the next line removes
        // "safeBrowsingHosts" from the ad-block file.
        getPreferences(BlockLists.safeBrowsingType)?.edit()?.remove("adBlockingHosts")?.apply()
        getPreferences(BlockLists.adBlockType)?.edit()?.remove("safeBrowsingHosts")?.apply()
    }

    /**
     * Returns null once the Context has been collected, which is why every caller chains with ?.
     * and falls back to a default.
     */
    private fun getPreferences(preference: String): SharedPreferences? {
        val appContext = context.get() ?: return null
        val prefFile = resolveFileName(preference)
        return appContext.getSharedPreferences(prefFile, Context.MODE_PRIVATE)
    }

    fun clearPreferences(preference: String) = getPreferences(preference)?.edit()?.clear()?.apply()

    /**
     * An empty ArrayList removes the key instead of storing "[]"; readers treat both alike because
     * getStringList and getIntList default to "[]". A list of "a" and "b" is stored as the string
     * ["a","b"]. Any other value type returns before apply, so nothing is written.
     */
    fun setPreference(preference: String, obj: Any) {
        val edit = getPreferences(preference)?.edit()
        when (obj) {
            is ArrayList<*> -> {
                if (obj.isEmpty()) {
                    edit?.remove(preference)
                } else {
                    edit?.putString(preference, JSONArray(obj).toString())
                }
            }
            is Boolean -> edit?.putBoolean(preference, obj)
            is Int -> edit?.putInt(preference, obj)
            is String -> edit?.putString(preference, obj)
            else -> return
        }
        edit?.apply()
    }

    /**
     * The entry must hold a String key and a Boolean default; the current value (or that default)
     * is negated and stored under the key.
     */
    fun togglePreference(preference: Array<out Any>) = setPreference(preference[0] as String, !readBoolean(preference))

    fun isNightTime(): Boolean {
        // Only the "custom" mode consults the clock. The stored start and end get ":00" seconds
        // appended, so the defaults become "21:00:00" and "07:00:00", a range crossing midnight
        // whose handling is left to TimeUtils. Clock fields are not zero-padded, so 9:05:03 is
        // passed as "9:5:3".
        if (readString(nightModeType) == "custom") {
            val c = Calendar.getInstance()
            val curTime = Date()
            c.time = curTime
            return try {
                TimeUtils.instance.isInTimeRange("${readString(nightModeStartTime)}:00", "${readString(nightModeEndTime)}:00", "${c[Calendar.HOUR_OF_DAY]}:${c[Calendar.MINUTE]}:${c[Calendar.SECOND]}")
            } catch (e: ParseException) {
                // Inside this branch the mode is "custom", so this comparison is false and
                // unreadable times turn night mode off.
                readString(nightModeType) == "always"
            }
        }
        // Any mode other than "custom" or "always" yields false.
        return readString(nightModeType) == "always"
    }

    fun removePreference(preference: String) = getPreferences(preference)?.edit()?.remove(preference)?.apply()

    /**
     * The entry's key sits at index 0 and its default at index 1. The default is returned both
     * when the key is absent and when the Context is gone; readInt and readBoolean follow the same
     * pattern with their own casts.
     */
    fun readString(preference: Array<out Any>) = getPreferences(preference[0] as String)?.getString(preference[0] as String, preference[1] as String) ?: preference[1] as String

    fun readInt(preference: Array<out Any>) = getPreferences(preference[0] as String)?.getInt(preference[0] as String, preference[1] as Int) ?: preference[1] as Int

    fun getStringList(preference: String): java.util.ArrayList<String> {
        return try {
            // A missing key, a missing Context and a removed empty list all parse as "[]" and give
            // an empty list, and malformed JSON is caught below with the same result.
            val savedHosts = getPreferences(preference)?.getString(preference, "[]") ?: "[]"
            val hostsArray = JSONArray(savedHosts)
            return ArrayList((0 until hostsArray.length()).map { hostsArray.getString(it) })
        } catch (e: JSONException) {
            java.util.ArrayList()
        }
    }

    fun getIntList(preference: String): java.util.ArrayList<Int> {
        return try {
            val savedHosts = getPreferences(preference)?.getString(preference, "[]") ?: "[]"
            val hostsArray = JSONArray(savedHosts)
            // If any element cannot be read as an int, getInt throws JSONException and the catch
            // discards the whole list, returning an empty one.
            return ArrayList((0 until hostsArray.length()).map { hostsArray.getInt(it) })
        } catch (e: JSONException) {
            java.util.ArrayList()
        }
    }

    fun readBoolean(preference: Array<out Any>) = getPreferences(preference[0] as String)?.getBoolean(preference[0] as String, preference[1] as Boolean) ?: preference[1] as Boolean

    override fun toString(): String {
        var output = "{"
        for (preference in allPreferences)
            output += "" + preference[0] + ":" + when (preference[1]) {
                is Boolean -> this.readBoolean(preference)
                is Int -> this.readInt(preference)
                else -> "\"" + this.readString(preference) + "\""
            } + ","
        return "${output}getAndroidSDKversion:${Build.VERSION.SDK_INT}}"
    }

    companion object {
        // Each entry holds a preference key and its default value
        val lastApiVersion = arrayOf<Any>("getLastAPIversion", 1)
        val textSize = arrayOf<Any>("getTextSize", 100)
        /**
         * Defaults to true only on SDK levels below Android O.
         */
        val safeBrowsingEnabled = arrayOf<Any>("isSafeBrowsingEnabled", Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        val adBlockEnabled = arrayOf<Any>("isAdBlockEnabled", false)
        val nightModeOnWebsites = arrayOf<Any>("useNightModeOnWebsites", false)
        val showAdsOnAmp = arrayOf<Any>("showAdsOnAMP", true)
        val thirdPartyCookies = arrayOf<Any>("useThirdPartyCookies", true)
        val cleanCacheOnStart = arrayOf<Any>("cleanCacheOnStart", true)
        val rememberTabs = arrayOf<Any>("shouldRememberTabs", false)
        val showHttpWarnings = arrayOf<Any>("showHTTPwarnings", false)
        val autoPlayMedia = arrayOf<Any>("autoPlayMedia", false)
        val showFocus = arrayOf<Any>("showFocus", false)
        val showControlsOnTop = arrayOf<Any>("showControlsOnTop", false)
        val changeControlColour = arrayOf<Any>("shouldChangeControlColour", true)
        /**
         * These night-mode entries are private, so outside code reaches them only through
         * isNightTime. They are typed Array<String>, so readString's casts succeed.
         */
        private val nightModeStartTime = arrayOf("getNightModeStartTime", "21:00")
        private val nightModeEndTime = arrayOf("getNightModeEndTime", "07:00")
        private val nightModeType = arrayOf("getNightModeType", "custom")
        val searchEngine = arrayOf("getSearchEngine", "https://google.com/search?q={searchTerms}")
        /**
         * This order sets the field order in toString and the search order in findEntry; the
         * private night-mode entries are included.
         */
        private val allPreferences = arrayOf(lastApiVersion,
                textSize,
                safeBrowsingEnabled,
                adBlockEnabled,
                nightModeOnWebsites,
                showAdsOnAmp,
                thirdPartyCookies,
                cleanCacheOnStart,
                rememberTabs,
                showHttpWarnings,
                autoPlayMedia,
                showFocus,
                showControlsOnTop,
                changeControlColour,
                nightModeStartTime,
                nightModeEndTime,
                nightModeType,
                searchEngine)

        fun getAllEntries() = allPreferences
        fun getLastApiVersionEntry(): Array<Any> = lastApiVersion
        fun getTextSizeEntry(): Array<Any> = textSize
        fun getSafeBrowsingEnabledEntry(): Array<Any> = safeBrowsingEnabled
        fun getAdBlockEnabledEntry(): Array<Any> = adBlockEnabled
        fun getNightModeOnWebsitesEntry(): Array<Any> = nightModeOnWebsites
        fun getShowAdsOnAmpEntry(): Array<Any> = showAdsOnAmp
        fun getThirdPartyCookiesEntry(): Array<Any> = thirdPartyCookies
        fun getCleanCacheOnStartEntry(): Array<Any> = cleanCacheOnStart
        fun getRememberTabsEntry(): Array<Any> = rememberTabs
        fun getShowHttpWarningsEntry(): Array<Any> = showHttpWarnings
        fun getAutoPlayMediaEntry(): Array<Any> = autoPlayMedia
        fun getShowFocusEntry(): Array<Any> = showFocus
        fun getShowControlsOnTopEntry(): Array<Any> = showControlsOnTop
        fun getChangeControlColourEntry(): Array<Any> = changeControlColour
        fun getSearchEngineEntry(): Array<String> = searchEngine

        /**
         * first throws NoSuchElementException when no entry in allPreferences has this key.
         */
        fun findEntry(name: String) = allPreferences.first { it[0] == name }

        /**
         * Keys equal to the block-list or store constants get a file named after the key itself.
         * Keys starting with "AwGeolocationPermissions%" go to "WebViewChromiumPrefs", and every
         * other key shares the "settings" file.
         */
        private fun resolveFileName(preference: String): String = when {
            preference.startsWith("AwGeolocationPermissions%") -> "WebViewChromiumPrefs"
            preference == BlockLists.adBlockType -> preference
            preference == BlockLists.safeBrowsingType -> preference
            preference == BrowseStore.historyKey -> preference
            preference == BrowseStore.bookmarksKey -> preference
            preference == BrowseStore.downloadsKey -> preference
            else -> "settings"
        }
    }


}
