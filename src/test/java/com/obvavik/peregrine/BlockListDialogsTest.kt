/*
 * Turns on two block lists through console messages given with the settings page as their source,
 * and stores one listed host in each. It then checks that both a stopped page load and a download
 * prompt name the right list. Hosts are stored as String.hashCode values in a list per list type,
 * and updateHosts is sent after they are stored and before any check.
 */
package com.obvavik.peregrine

import android.content.Intent
import com.obvavik.peregrine.blocking.BlockLists
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The list that the blocked-site and download dialogs name for a listed host. */
@RunWith(RobolectricTestRunner::class)
class BlockListDialogsTest {
    @Test
    fun dialogsNameTheListTheHostIsOn() {
        val a = PageHost.start(Intent("SETTINGS"))
        val v = a.tabs.activeWebView
        val say = { m: String -> PageHost.console(v, m, "https://browser.example/release/settings.html") }
        say("isSafeBrowsingEnabled::switchBoolean")
        say("isAdBlockEnabled::switchBoolean")
        a.preferences.setPreference(BlockLists.safeBrowsingType, arrayListOf("bad.example".hashCode()))
        a.preferences.setPreference(BlockLists.adBlockType, arrayListOf("ads.example".hashCode()))
        say("updateHosts")
        val said = { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString() }
        // shouldOverrideUrlLoading returning true means the load was stopped. The dialog message
        // is also read and thrown away, so a missing dialog fails right here.
        val page = { url: String -> shadowOf(v).webViewClient.shouldOverrideUrlLoading(v, url).also { said() } }
        val file = { url: String -> shadowOf(v).downloadListener.onDownloadStart(url, "", "", "application/zip", 0); said() }

        assertTrue(page("https://bad.example/"))
        assertEquals("This site is on the Safe browsing list.", said())
        assertTrue(page("https://ads.example/"))
        assertEquals("This site is on the Ad blocking list.", said())
        // The download dialog has other text before a newline, so only its ending is compared.
        assertTrue(file("https://bad.example/f.zip").endsWith("\nThis site is on the Safe browsing list."))
        assertTrue(file("https://ads.example/f.zip").endsWith("\nThis site is on the Ad blocking list."))
    }
}
