/*
 * Covers the developer tools menu item and the cache mode chosen when there is no network. The
 * tools are opened from the more menu after a console message, and the page's markup arrives
 * through a script callback. A new, untitled tab then shows both as loaded data.
 */
package com.obvavik.peregrine

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.ViewGroup
import android.webkit.WebSettings
import android.widget.TextView
import com.obvavik.browse.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Jobs 36 and 37: developer tools (console and elements) and offline pages. */
@RunWith(RobolectricTestRunner::class)
class DevToolsOfflineTest {
    @Test
    fun developerToolsOpenATabWithThePagesConsoleAndElements() {
        val activity = PageHost.start()
        val view = activity.tabs.activeWebView
        PageHost.visit(view, "https://example.com/", "Example")
        PageHost.console(view, "hello from the page")
        activity.moreBtn.performClick()
        val menu = activity.menuPopup!!.contentView.findViewById<ViewGroup>(R.id.menu)
        (0 until menu.childCount).map { menu.getChildAt(it) as? TextView }
            .first { it?.text == activity.getString(R.string.devTools) }!!.performClick()
        // The callback value is a JSON string of percent-encoded markup. The expected text shows
        // it decoded to <p>C++</p> with '+' kept, then HTML-escaped inside the code block.
        shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue("\"%3Cp%3EC++%3C/p%3E\"")
        // The tools open in a second, active tab with an empty title.
        assertEquals(listOf("Example", ""), PageHost.tabTitles(activity))
        val tools = shadowOf(activity.tabs.activeWebView).lastLoadData.data
        assertTrue(tools.contains("info_outline</i> hello from the page</p>"))
        assertTrue(tools.contains("<code data-language='html'>&lt;p&gt;C++&lt;/p&gt;</code>"))
    }

    @Test
    fun withoutANetworkPagesComeFromTheCache() {
        val network = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The active network is reported as a disconnected Wi-Fi connection before the activity
        // starts, so the first tab is set up for cache-only loading.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        assertEquals(WebSettings.LOAD_CACHE_ONLY, PageHost.start().tabs.activeWebView.settings.cacheMode)
    }
}
