/*
 * Drives the more menu against a page opened from a view intent and checks what each item does to
 * the web view, the tabs or the intents started. open closes any menu still shown and opens a
 * fresh one, so every read sees current states. items skips the menu's first two children and
 * returns the text items. Two shadows replace the engine's find calls and the system print call so
 * the test can read what was asked of them.
 */
package com.obvavik.peregrine

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.TextView
import com.obvavik.browse.R
import com.obvavik.peregrine.PageHost.idle
import com.obvavik.peregrine.PageHost.loading
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Jobs 8, 15 and 32 to 35: the more menu, find on page, share, translate, desktop mode and print. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MenuTest.Finder::class, MenuTest.Printer::class])
class MenuTest {
    /** The engine's find bar: the terms it highlights, then "-" or "+" for each previous or next. */
    @Implements(WebView::class)
    class Finder : ShadowWebView() {
        /**
         * Holds the terms, then one character per step, so a search for word stepped back and then
         * forward reads "word-+".
         */
        var found = ""
        @Implementation fun findAllAsync(terms: String) { found = terms }
        @Implementation fun findNext(forward: Boolean) { found += if (forward) "+" else "-" }
    }

    /** The system's print service keeps the name of the last job. */
    @Implements(PrintManager::class)
    class Printer {
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
            job = name
            // No job object is returned, because the test reads only the name.
            return null
        }
        /**
         * Kept in the companion so the name passes from the shadow instance to the test.
         */
        companion object { var job: String? = null }
    }

    private val url = "https://example.com/docs/page.html"

    /**
     * The controller can be passed in, so a test can read the menu both before and after a page
     * loads in the same activity.
     */
    private fun page(c: ActivityController<MainActivity> = PageHost.launch()): MainActivity {
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        val v = c.get().tabs.activeWebView
        PageHost.visit(v, url, "Page")
        return c.get()
    }

    private fun open(a: MainActivity): ViewGroup {
        a.menuPopup?.dismiss()
        a.moreBtn.performClick()
        idle()
        return a.menuPopup!!.contentView.findViewById(R.id.menu)
    }

    private fun items(m: ViewGroup) = (2 until m.childCount).map { m.getChildAt(it) as TextView }

    private fun click(v: View) {
        v.performClick()
        idle()
    }

    private fun pick(a: MainActivity, name: String) = click(items(open(a)).first { it.text == name })

    private fun icon(a: MainActivity, id: Int) = click(open(a).findViewById(id))

    /**
     * Enabled text items in menu order, then the resource entry names of the enabled back, forward
     * and share icons, such as "share".
     */
    private fun enabled(a: MainActivity) = open(a).let { m ->
        items(m).filter { it.isEnabled }.map { it.text.toString() } +
                listOf(R.id.back, R.id.forward, R.id.share).filter { m.findViewById<View>(it).isEnabled }
                        .map { a.resources.getResourceEntryName(it) }
    }

    @Test
    fun menuButtonsGoBackAndForwardZoomRefreshAndOpenSettingsAndTheHub() {
        val a = page()
        val v = a.tabs.activeWebView
        // Adding a history entry gives back and forward somewhere to go.
        shadowOf(v).pushEntryToHistory("https://example.com/docs/next.html")
        icon(a, R.id.back)
        assertEquals(url, v.url)
        icon(a, R.id.forward)
        assertEquals("https://example.com/docs/next.html", v.url)

        val m = open(a)
        click(m.findViewById(R.id.zoom_in))
        // The scale callback is fired by hand, and going from 1 to 1.25 shows 125% in the open
        // menu.
        shadowOf(v).webViewClient.onScaleChanged(v, 1f, 1.25f)
        assertEquals("125%", m.findViewById<TextView>(R.id.zoomLevel).text.toString())
        val reloads = shadowOf(v).reloadInvocations
        icon(a, R.id.refresh)
        assertEquals(reloads + 1, shadowOf(v).reloadInvocations)

        icon(a, R.id.settings)
        // Settings open in a new tab, the third after the launch tab and the view intent tab.
        assertEquals(3, PageHost.tabTitles(a).size)
        assertEquals("https://browser.example/release/settings.html", loading(a.tabs.activeWebView))
        pick(a, "Hub")
        assertEquals(View.VISIBLE, a.hubView.visibility)
    }

    @Test
    fun itemsThatNeedAWebPageAreDisabledOnTheAppsOwnPagesAndDataPages() {
        val c = PageHost.launch()
        // On the app's own start page, only items that need no web page are enabled.
        assertEquals(listOf("Hub", "Desktop mode", "Translate", "Print", "Developer tools"), enabled(c.get()))
        val a = page(c)
        val web = listOf("Hub", "Add to", "Open in", "Desktop mode", "Translate", "Print", "Developer tools", "share")
        assertEquals(web, enabled(a))
        shadowOf(a.packageManager).installPackage(PackageInfo().apply { packageName = "com.microsoft.appmanager" })
        // Installing that package adds Continue on PC after the third item.
        assertEquals(web.take(3) + "Continue on PC" + web.drop(3), enabled(a))
        shadowOf(a.tabs.activeWebView).pushEntryToHistory("data:text/html,<p>x</p>")
        // On a data: page the page items and Developer tools are disabled, and back is enabled
        // because the history now has an earlier entry.
        assertEquals(listOf("Hub", "Desktop mode", "Translate", "Print", "back"), enabled(a))
    }

    @Test
    fun findOnPageHighlightsTheTermsStepsWithHomeAndMoreAndBackLeavesIt() {
        val a = page()
        val v = a.tabs.activeWebView
        // The search icon turns the bar into a find field.
        icon(a, R.id.search)
        assertTrue(a.et.isShown)
        assertEquals("Search on page", a.et.hint.toString())
        a.et.setText("word")
        a.et.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertFalse(a.et.isShown)
        val icons = { listOf(a.homeBtn, a.moreBtn).map { shadowOf(it.drawable).createdFromResId } }
        // While finding, home and more show back and forward arrows and step through matches.
        assertEquals(listOf(R.drawable.ic_arrow_back, R.drawable.ic_arrow_forward), icons())
        click(a.homeBtn)
        click(a.moreBtn)
        assertEquals("word-+", Shadow.extract<Finder>(v).found)

        a.onBackPressed()
        // Back clears the terms, restores the icons and stays on the page.
        assertEquals(null, v.searchTerms)
        assertEquals(listOf(R.drawable.ic_home, R.drawable.ic_more_vert), icons())
        assertEquals(url, v.url)
    }

    @Test
    fun shareOpenInAndContinueOnPcHandThePageToOtherApps() {
        val a = page()
        icon(a, R.id.share)
        // Share starts a chooser, and the send intent inside it carries text ending with the page
        // URL.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(url))
        pick(a, "Open in")
        val view = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW to url, view.action to view.dataString)

        shadowOf(a.packageManager).installPackage(PackageInfo().apply { packageName = "com.microsoft.appmanager" })
        pick(a, "Continue on PC")
        val pc = shadowOf(a).nextStartedActivity
        // Continue on PC starts that package directly with the URL as its text.
        assertEquals("com.microsoft.appmanager" to url, pc.component!!.packageName to pc.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun translateAddsTheWidgetAndASecondToggleReloadsThePage() {
        val a = page()
        val v = shadowOf(a.tabs.activeWebView)
        val reloads = v.reloadInvocations
        pick(a, "Translate")
        // The first toggle injects a script naming the translate element without reloading, and
        // the second toggle reloads.
        assertTrue(v.lastEvaluatedJavascript.contains("#google_translate_element"))
        assertEquals(reloads, v.reloadInvocations)
        pick(a, "Translate")
        assertEquals(reloads + 1, v.reloadInvocations)
    }

    @Test
    fun desktopModeSwitchesTheAgentAndViewportAndTheItemFlips() {
        val a = page()
        val s = a.tabs.activeWebView.settings
        pick(a, "Desktop mode")
        // Desktop mode uses a CrOS agent without Mobile and turns off the wide viewport. The item
        // then reads Mobile mode, which reverses both.
        assertTrue(s.userAgentString.contains("CrOS") && !s.userAgentString.contains("Mobile"))
        assertFalse(s.useWideViewPort)
        pick(a, "Mobile mode")
        assertTrue(s.userAgentString.contains("Android") && s.userAgentString.contains("Mobile"))
        assertTrue(s.useWideViewPort)
        assertTrue(items(open(a)).any { it.text == "Desktop mode" })
    }

    @Test
    fun printSendsThePageAsAJobNamedAfterItsFileOrItsUrl() {
        val a = page()
        pick(a, "Print")
        // The job is named after the last path segment, page.html. A URL ending in '/' has no such
        // segment, so the whole URL is used.
        assertEquals("page.html", Printer.job)
        PageHost.visit(a.tabs.activeWebView, "https://example.org/news/")
        pick(a, "Print")
        assertEquals("https://example.org/news/", Printer.job)
    }
}
