/*
 * Tests tabs and the back key, with two shadows registered through @Config. Engine wraps the
 * history copy, and Cookies makes CookieManager.getInstance return one recording store. The
 * helpers drive the screen as a user would: visit types into the address bar and sends Go, newTab
 * presses a tab button, tap touches a tab near its left or right edge, and back presses back.
 * After each navigation, commit turns the tab's pending URL into a finished visit with a title, so
 * titles and history exist to check.
 */
package com.obvavik.peregrine

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import android.webkit.WebBackForwardList
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.obvavik.browse.R
import com.obvavik.peregrine.PageHost.idle
import com.obvavik.peregrine.PageHost.loading
import com.obvavik.peregrine.PageHost.tabTitles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/** Jobs 6 and 7: tabs, and what back does; the engine commits each page it loads to the tab's history. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TabsAndBackTest.Engine::class, TabsAndBackTest.Cookies::class])
class TabsAndBackTest {
    /** The engine's history list answers null past its ends, as the real engine's does. */
    @Implements(WebView::class)
    class Engine : ShadowWebView() {
        @Implementation
        override fun copyBackForwardList(): WebBackForwardList = super.copyBackForwardList().let { l ->
            object : WebBackForwardList() {
                override fun getCurrentItem() = l.currentItem
                override fun getCurrentIndex() = l.currentIndex
                // For a list of two entries, index -1 or 2 returns null here instead of reaching
                // the wrapped list.
                override fun getItemAtIndex(i: Int) = if (i in 0 until l.size) l.getItemAtIndex(i) else null
                override fun getSize() = l.size
                override fun clone() = this
            }
        }
    }

    /** The engine's cookie store keeps each web view's third-party cookie choice. */
    @Implements(CookieManager::class)
    class Cookies {
        companion object {
            val thirdParty = mutableMapOf<WebView, Boolean>()
            private val store = object : RoboCookieManager() {
                override fun setAcceptThirdPartyCookies(v: WebView, accept: Boolean) { thirdParty[v] = accept }
            }
            /**
             * Every call returns the same store, so the app's setting and the test's reading go
             * through one map keyed by web view.
             */
            @JvmStatic @Implementation fun getInstance(): CookieManager = store
        }
    }

    /**
     * Needs a pending load on the active tab: otherwise loading returns null and the !! throws.
     * PageHost.visit then finishes that load under the given title.
     */
    private fun commit(a: MainActivity, title: String) = a.tabs.activeWebView.let {
        PageHost.visit(it, loading(it)!!, title)
    }

    private fun visit(a: MainActivity, url: String, title: String) {
        a.findViewById<View>(R.id.titleAndUrlContainer).performClick()
        a.et.setText(url)
        a.et.onEditorAction(EditorInfo.IME_ACTION_GO)
        commit(a, title)
    }

    /**
     * Each new tab gets a page committed as "Start", its one history entry.
     */
    private fun newTab(a: MainActivity, id: Int = R.id.new_tab) {
        a.findViewById<View>(id).performClick()
        commit(a, "Start")
    }

    private fun tab(a: MainActivity, i: Int) = a.findViewById<ViewGroup>(R.id.tabs).getChildAt(i) as TextView

    private fun tap(a: MainActivity, i: Int, close: Boolean = false) {
        val t = tab(a, i)
        // Two pixels inside the right edge hits the tab's close area, and two inside the left edge
        // selects the tab; both touches are at height 5.
        val x = if (close) t.right - 2f else t.left + 2f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            t.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5f, 0))
        idle()
    }

    private fun back(a: MainActivity) {
        a.onBackPressed()
        idle()
    }

    @Test
    fun tabsOpenSwitchAndCloseAndTheLastCloseEndsTheApp() {
        val a = PageHost.start()
        commit(a, "Start")
        val first = a.tabs.activeWebView
        newTab(a, R.id.new_private_tab)
        val private = a.tabs.activeWebView
        visit(a, "https://example.com/a", "A")
        assertTrue(private.privateModeEnabled)
        assertNotNull(tab(a, 1).compoundDrawablesRelative[0])
        assertFalse(private.settings.saveFormData)
        // The normal tab accepts third-party cookies and the private one does not.
        assertEquals(listOf(true, false), listOf(first, private).map { Cookies.thirdParty[it] })
        // A visit in a private tab writes nothing to the history preferences.
        assertNull(a.getSharedPreferences("history", 0).getString("history", null))
        assertEquals(listOf("Start", "A"), tabTitles(a))

        tap(a, 0)
        assertSame(first, a.tabs.activeWebView)
        assertFalse(private.isVisible)
        // Closing a tab while another remains keeps the activity; closing the last one finishes
        // it.
        tap(a, 1, close = true)
        assertEquals(listOf("Start"), tabTitles(a))
        assertFalse(a.isFinishing)
        tap(a, 0, close = true)
        assertTrue(a.isFinishing)
    }

    @Test
    fun aClosedTabHandsOverToTheTabBeforeItOrTheNewFirstAndAHiddenOneToNone() {
        val a = PageHost.start()
        val first = a.tabs.activeWebView
        newTab(a)
        newTab(a)
        val third = a.tabs.activeWebView
        // Tabs are first, second and third, with third active. Closing index 1, the hidden second,
        // leaves third shown. Closing index 1 again, now the active third, hands over to first,
        // the tab before it. newTab then gives first and last, tap selects first, and closing
        // index 0 hands over to last.
        tap(a, 1, close = true)
        assertTrue(third.isVisible)
        tap(a, 1, close = true)
        assertTrue(first.isVisible)
        newTab(a)
        val last = a.tabs.activeWebView
        tap(a, 0)
        tap(a, 0, close = true)
        assertTrue(last.isVisible)
        assertEquals(1, tabTitles(a).size)
    }

    @Test
    fun aPageWindowOpensAsABackgroundTabAndItsFocusRequestHighlightsIt() {
        val a = PageHost.start()
        visit(a, "https://example.com/a", "A")
        val v = a.tabs.activeWebView
        val transport = v.WebViewTransport()
        // Not a dialog, with a user gesture; the app is expected to put its new web view into the
        // transport carried by the message.
        shadowOf(v).webChromeClient.onCreateWindow(v, false, true,
                Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        idle()
        val popup = transport.webView
        // The window's first navigation is expected to add it as a background tab loading that
        // URL.
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://example.com/window")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        })
        idle()
        assertEquals(2, tabTitles(a).size)
        assertSame(v, a.tabs.activeWebView)
        // forEachTab visits tabs in bar order, so index 1 is the window's tab.
        val w = mutableListOf<com.obvavik.peregrine.web.PeregrineWebView>().also { l -> a.tabs.forEachTab { l += it.webView } }[1]
        assertEquals("https://example.com/window", loading(w))

        tap(a, 1)
        tap(a, 0)
        shadowOf(w).webChromeClient.onRequestFocus(w)
        assertEquals(0xFFFF9800.toInt(), (tab(a, 1).background as ColorDrawable).color)
    }

    @Test
    fun backWalksTheHistoryThenClosesTheTabThenEndsTheApp() {
        val a = PageHost.start()
        commit(a, "Start")
        newTab(a)
        visit(a, "https://example.com/a", "A")
        visit(a, "https://example.com/b", "B")
        val v = a.tabs.activeWebView
        back(a)
        assertEquals("https://example.com/a", v.url)

        a.moreBtn.performClick()
        idle()
        a.menuPopup!!.contentView.findViewById<View>(R.id.back).performLongClick()
        idle()
        val list = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // Entries are Start, a and b, and the current one, a, carries the "> " prefix. Choosing
        // item 2 moves forward to b.
        assertEquals("> https://example.com/a", list.listView.adapter.getItem(1))
        shadowOf(list).clickOnItem(2)
        idle()
        assertEquals("https://example.com/b", v.url)

        // From b, back goes to a and then to Start, and the third press closes the tab with its
        // history used up, leaving the first tab.
        repeat(3) { back(a) }
        assertEquals(listOf("Start"), tabTitles(a))
        back(a)
        assertTrue(a.isFinishing)
    }

    @Test
    fun backFirstClosesTheHubTheSearchBarAndFullscreenAndShowsHiddenBars() {
        val c = PageHost.launch()
        val a = c.get()
        visit(a, "https://example.com/a", "A")
        visit(a, "https://example.com/b", "B")
        val v = a.tabs.activeWebView
        val bars = listOf(a.actionBarLayout, a.tabbar)

        c.newIntent(Intent("HUB"))
        back(a)
        assertEquals(View.GONE, a.hubView.visibility)
        a.findViewById<View>(R.id.titleAndUrlContainer).performClick()
        assertTrue(a.et.isShown)
        back(a)
        assertFalse(a.et.isShown)

        for (systemShowsItsBars in listOf(false, true)) {
            a.moreBtn.performClick()
            idle()
            a.menuPopup!!.contentView.findViewById<View>(R.id.fullscreen).performClick()
            assertTrue(v.isFullscreen && bars.all { it.visibility == View.GONE })
            // In the second round the system reports its bars shown again before back; either way,
            // back leaves fullscreen and shows both bars.
            if (systemShowsItsBars) v.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            back(a)
            assertFalse(v.isFullscreen)
            assertTrue(bars.all { it.visibility == View.VISIBLE })
        }
        // None of the back presses so far navigated; only now does back reach the history.
        assertEquals("https://example.com/b", v.url)
        back(a)
        assertEquals("https://example.com/a", v.url)
    }
}
