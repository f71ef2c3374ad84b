/*
 * Starts the activity the ways the launcher and other apps do, then checks the tab count and the
 * address the active tab is loading. A view intent at launch opens its link in the first tab,
 * while a later intent through the same controller adds a tab. The shortcut actions SETTINGS, HUB
 * and NEW_PRIVATE_TAB each choose a different first screen.
 */
package com.obvavik.peregrine

import android.content.Intent
import android.net.Uri
import android.view.View
import com.obvavik.browse.R
import com.obvavik.peregrine.PageHost.loading
import com.obvavik.peregrine.PageHost.tabTitles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1 to 3: the start, links from other apps and the shortcut intents. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val start = "https://browser.example/release/index.html"

    @Test
    fun launcherOpensOneTabOnTheStartPageWithTheBars() {
        val activity = PageHost.start()
        assertEquals(1, tabTitles(activity).size)
        assertEquals(start, loading(activity.tabs.activeWebView))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.actionbar).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tabbar).visibility)
    }

    @Test
    fun viewIntentOpensItsUrlAtStartAndLaterInANewTab() {
        val controller = PageHost.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")))
        val activity = controller.get()
        assertEquals(1, tabTitles(activity).size)
        assertEquals("https://example.com/", loading(activity.tabs.activeWebView))

        // newIntent reaches the running activity, so the count goes from 1 to 2 and the new tab
        // becomes the active one.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page")))
        assertEquals(2, tabTitles(activity).size)
        assertEquals("https://example.org/page", loading(activity.tabs.activeWebView))
    }

    @Test
    fun shortcutIntentsOpenSettingsTheHubAndAPrivateTab() {
        val settings = PageHost.start(Intent("SETTINGS"))
        assertEquals("https://browser.example/release/settings.html", loading(settings.tabs.activeWebView))

        // The hub shortcut shows the hub view instead of only loading a page.
        val hub = PageHost.start(Intent("HUB"))
        assertEquals(View.VISIBLE, hub.hubView.visibility)

        // A private tab still opens on the start page, and the tab of the earlier settings
        // activity is checked to stay non-private.
        val private = PageHost.start(Intent("NEW_PRIVATE_TAB"))
        assertTrue(private.tabs.activeWebView.privateModeEnabled)
        assertEquals(start, loading(private.tabs.activeWebView))
        assertFalse(settings.tabs.activeWebView.privateModeEnabled)
    }
}
