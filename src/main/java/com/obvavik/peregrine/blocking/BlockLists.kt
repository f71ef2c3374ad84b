/*
 * Keeps two in-memory lists of host hash codes, one for safe browsing and one for ad blocking, and
 * checks a URL's host against them. The lists are filled from BrowserSettings when the object is
 * built and again on reload(). When a stored list is empty, one fetch per category adds its
 * results to it. classify() checks the whitelist first, then safe browsing, then ad blocking, so a
 * host found in both lists is reported as safe browsing. Whitelisted hashes are kept only in
 * memory.
 */
package com.obvavik.peregrine.blocking

import android.os.AsyncTask
import com.obvavik.peregrine.b.FetchTask
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

/**
 * Holds the safe browsing and ad blocking host lists and classifies URLs against them.
 */
class BlockLists(private val preferences: BrowserSettings) {
    /**
     * A var because loadHosts replaces it with the list read from preferences instead of filling
     * the existing one.
     */
    private var safeBrowsingHosts = ArrayList<Int>()
    private var adBlockHosts = ArrayList<Int>()
    /**
     * Hashes of hosts that are never blocked.
     */
    private val whitelistedHashes = ArrayList<Int>()

    companion object {
        private const val SAFE_BROWSING_TYPE = "safeBrowsing"
        private const val AD_BLOCK_TYPE = "adBlock"

        val safeBrowsingType: String
            get() = SAFE_BROWSING_TYPE

        val adBlockType: String
            get() = AD_BLOCK_TYPE
    }

    init {
        loadHosts(SAFE_BROWSING_TYPE)
        loadHosts(AD_BLOCK_TYPE)
    }

    private fun loadHosts(listType: String) {
        (if (listType == AD_BLOCK_TYPE) adBlockHosts else safeBrowsingHosts).clear()

        // Each list type is read under its own switch. When the switch is off, the stored list
        // under the same key is cleared and the in-memory list stays empty.
        if (!preferences.readBoolean(if (listType == SAFE_BROWSING_TYPE) BrowserSettings.safeBrowsingEnabled else BrowserSettings.adBlockEnabled)) {
            preferences.clearPreferences(listType)
            return
        }

        if (listType == SAFE_BROWSING_TYPE) safeBrowsingHosts = preferences.getIntList(listType)
        else adBlockHosts = preferences.getIntList(listType)

        // Nothing stored yet: fetch the host lists, a result of 0 marks the end of a list
        if ((if (listType == SAFE_BROWSING_TYPE) safeBrowsingHosts else adBlockHosts).isEmpty()) {
            // Safe browsing starts nine tasks and ad block starts one. All callbacks for a type
            // write into the same list, and each 0 result saves that list as it stands at that
            // moment.
            val categories = if (listType == SAFE_BROWSING_TYPE) arrayOf("Click", "Hijack", "Malware", "Other", "Scams", "Shock", "Spam", "Spyware", "Traps") else arrayOf("Ads")
            for (category in categories) {
                FetchTask("hosts") {
                    if (it == 0) saveHosts(listType)
                    else {
                        val hosts = if (listType == SAFE_BROWSING_TYPE) safeBrowsingHosts else adBlockHosts
                        // Skips a hash already present, so overlapping categories don't add
                        // duplicates. The check is a linear scan for each value.
                        if (!hosts.contains(it)) hosts.add(it as Int)
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, category)
            }
        }
    }

    private fun saveHosts(listType: String) { if (listType == AD_BLOCK_TYPE) preferences.setPreference(listType, adBlockHosts) else preferences.setPreference(listType, safeBrowsingHosts) }

    fun classify(url: String): String? {
        // A string that won't parse as a URL is used as the host as is, for example "example.com"
        // with no scheme.
        val host = try { URL(url).host } catch (ex: MalformedURLException) { url }
        // Uses the host's hash before whitespace is removed and the text is lowercased. A domain
        // must therefore be whitelisted in exactly that form.
        if (whitelistedHashes.contains(host.hashCode())) return null
        // For example, "Ads.Example.COM" becomes "ads.example.com" before hashing.
        val normalizedHost = host.replace("\\s".toRegex(), "").lowercase(Locale.getDefault())
        return try {
            when {
                safeBrowsingHosts.contains(normalizedHost.hashCode()) -> SAFE_BROWSING_TYPE
                adBlockHosts.contains(normalizedHost.hashCode()) -> AD_BLOCK_TYPE
                else -> null
            }
        } catch (ex: ArrayIndexOutOfBoundsException) {
            null
        }
    }

    fun reload() {
        loadHosts(SAFE_BROWSING_TYPE)
        loadHosts(AD_BLOCK_TYPE)
    }

    /**
     * Returns the result of ArrayList.add, which is always true, and duplicates are kept. reload()
     * does not clear this list.
     */
    fun whitelistDomain(domain: String): Boolean = whitelistedHashes.add(domain.hashCode())
}
