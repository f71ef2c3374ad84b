package com.obvavik.peregrine

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.obvavik.browse.R
import com.obvavik.peregrine.PageHost.idle
import com.obvavik.peregrine.PageHost.loading
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 5, 19, 20 and the source tab of 36, against the stand-in servers of stubs/ (StandIn). */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val ad = "https://ads.example/banner.html"
    /**
     * The AMP address the app resolves the story page to.
     */
    private val amp = "https://amp.example/news.example/story.html"

    /**
     * StandIn is started before the activity, so its servers answer from the activity's first
     * request.
     */
    private fun open(intent: Intent? = null) = StandIn.start().let { PageHost.start(intent) }
    private fun MainActivity.client() = shadowOf(tabs.activeWebView).webViewClient
    /**
     * The settings page URL is given as the source, since the app acts on these messages only from
     * that page.
     */
    private fun MainActivity.setting(key: String) =
        PageHost.console(tabs.activeWebView, "$key::switchBoolean", "https://browser.example/release/settings.html")
    private fun MainActivity.edit(text: String) {
        // Clicking the title and URL container switches the bar into editing, which the
        // suggestions and GO handling need.
        findViewById<View>(R.id.titleAndUrlContainer).performClick()
        et.setText(text)
    }
    private fun MainActivity.type(text: String): String? {
        edit(text)
        et.onEditorAction(EditorInfo.IME_ACTION_GO)
        idle()
        return loading(tabs.activeWebView)
    }
    private fun MainActivity.rows(wait: Int = 100): List<String>? = waitFor(wait) {
        (0 until suggestions.childCount).map { (suggestions.getChildAt(it) as TextView).text.toString() }.ifEmpty { null }
    }
    /**
     * Returns the first non-null value, or null after times tries; each try idles the main looper
     * and then sleeps 20 ms, so 100 tries is about 2 s.
     */
    private fun <T> waitFor(times: Int = 100, value: () -> T?): T? {
        repeat(times) { idle(); value()?.let { return it }; Thread.sleep(20) }
        return null
    }

    @Test
    fun fourTypedLettersShowTheServersSuggestionsAndARowLoadsItsText() {
        val activity = open()
        activity.edit("news")
        // Four letters are enough to fetch suggestions; the rows keep the server's order.
        assertEquals(listOf("news today", "news.example", "news.example/story.html", "newsletter"), activity.rows())
        activity.suggestions.getChildAt(1).performClick()
        assertEquals("https://news.example", loading(activity.tabs.activeWebView))
    }

    @Test
    fun threeLettersPrivateTabsAndTheAppsOwnPagesGetNoSuggestions() {
        val activity = open()
        activity.edit("new")
        // A shorter wait of 30 tries is enough when no rows are expected.
        assertNull(activity.rows(30))
        activity.edit("https://browser.example/release/news")
        assertNull(activity.rows(30))
        activity.findViewById<View>(R.id.new_private_tab).performClick()
        activity.edit("news")
        assertNull(activity.rows(30))
    }

    @Test
    fun adBlockingFetchesStoresAndAppliesTheServersList() {
        val activity = open()
        activity.setting("isAdBlockEnabled")
        // Once the list is fetched, a listed request is answered with an empty response instead of
        // going to the network; the fetch happens off the main thread, hence the polling.
        val part = waitFor { activity.client().shouldInterceptRequest(activity.tabs.activeWebView, "https://ads.example/ad.js") }
        assertEquals("", part!!.data.reader().readText())

        // A navigation to a listed host is stopped, and a dialog names the host and the list.
        assertTrue(activity.client().shouldOverrideUrlLoading(activity.tabs.activeWebView, ad))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("ads.example is blocked", shadowOf(dialog).title)
        assertEquals("This site is on the Ad blocking list.", shadowOf(dialog).message)

        val again = open()
        assertEquals(ad, again.type("ads.example/banner.html"))
        // A new activity blocks at once, without waiting, which shows the list was stored.
        assertNotNull(again.client().shouldInterceptRequest(again.tabs.activeWebView, ad))
        assertEquals(amp, again.type("news.example/story.html"))
        // The AMP page itself is not intercepted until showAdsOnAMP is switched, after which it
        // is.
        assertNull(again.client().shouldInterceptRequest(again.tabs.activeWebView, amp))
        again.setting("showAdsOnAMP")
        assertNotNull(again.client().shouldInterceptRequest(again.tabs.activeWebView, amp))

        // The blocked dialog's negative button loads the site anyway. After that, this tab neither
        // stops nor intercepts requests to that host.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(ad, loading(activity.tabs.activeWebView))
        assertFalse(activity.client().shouldOverrideUrlLoading(activity.tabs.activeWebView, ad))
        assertNull(activity.client().shouldInterceptRequest(activity.tabs.activeWebView, "https://ads.example/ad.js"))
    }

    @Test
    fun withAdsOnAmpTheResolvedAmpPageFetchesListedPartsAndTheNextPageDoesNot() {
        val activity = open()
        val part = "https://ads.example/ad.js"
        activity.setting("isAdBlockEnabled")
        assertNotNull(waitFor { activity.client().shouldInterceptRequest(activity.tabs.activeWebView, part) })
        assertEquals(amp, activity.type("news.example/story.html"))
        val view = activity.tabs.activeWebView
        PageHost.page(view, amp)
        // On the resolved AMP page listed parts are let through; the next page loaded in the same
        // tab intercepts them again.
        assertNull(activity.client().shouldInterceptRequest(view, part))
        PageHost.page(view, "https://news.example/index.html")
        assertNotNull(activity.client().shouldInterceptRequest(view, part))
    }

    @Test
    fun typedAddressesResolveToTheirAmpVersionAndToHttpsWhereTheHostAnswers() {
        val activity = open()
        assertEquals(amp, activity.type("news.example/story.html"))
        // An http address is upgraded to https when the host answers over https; a host that does
        // not answer keeps http.
        assertEquals("https://news.example/index.html", activity.type("http://news.example/index.html"))
        assertEquals("http://offline.example/index.html", activity.type("http://offline.example/index.html"))
    }

    @Test
    fun developerToolsShowTheSourceThePagesServerSends() {
        val page = "https://news.example/index.html"
        val activity = open(Intent(Intent.ACTION_VIEW, Uri.parse(page)))
        val view = activity.tabs.activeWebView
        PageHost.page(view, page, "News")
        activity.moreBtn.performClick()
        val menu = activity.menuPopup!!.contentView.findViewById<ViewGroup>(R.id.menu)
        (0 until menu.childCount).map { menu.getChildAt(it) }
            .first { (it as? TextView)?.text == activity.getString(R.string.devTools) }.performClick()
        // Answers the page's last script with a JSON-quoted, percent-encoded markup string, as the
        // page would return; the developer tools then open in a new active tab.
        shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue("\"%3Chtml%3E%3C/html%3E\"")
        val tools = activity.tabs.activeWebView
        // Gives the tools tab a history entry for its data: page.
        shadowOf(tools).pushEntryToHistory("data:text/html; charset=utf-8,")
        // Waits for the script that fills the source tab. Its escaped heading and title text come
        // from the server's copy of the page, not from the markup returned above.
        val shown = waitFor { shadowOf(tools).lastEvaluatedJavascript?.takeIf { it.contains("fixed-tab-3") } }
        assertTrue(shown!!.contains("&lt;h1&gt;News&lt;/h1&gt;&lt;p&gt;&lt;a href=&quot;story.html&quot;&gt;"))
        assertTrue(shown.contains("document.title = &quot;News \\\\u2014 today&quot;"))
    }
}
