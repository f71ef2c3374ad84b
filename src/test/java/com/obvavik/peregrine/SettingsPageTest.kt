/*
 * Checks that messages from the settings page change settings at once, and what each setting then
 * governs. The Scripts shadow records every evaluateJavascript call with its callback, so tests
 * can search the injected scripts and answer callbacks the way a page would. open launches with
 * the SETTINGS intent by default and stores the controller, activity and active WebView in c, a
 * and page. say sends messages with the settings page as source. visit delivers a VIEW intent to
 * the live activity and plays the page in whichever tab is then active. Tests that check restarts
 * call c.pause().stop().destroy() and then open again, so saved state is read back.
 */
package com.obvavik.peregrine

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import com.obvavik.browse.R
import com.obvavik.peregrine.PageHost.loading
import com.obvavik.peregrine.PageHost.tabTitles
import com.obvavik.peregrine.url.ColorUtils
import com.obvavik.peregrine.web.PeregrineWebView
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
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** Jobs 16, 17, 18 and 30: a setting turned on the settings page, then what it governs. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SettingsPageTest.Scripts::class])
class SettingsPageTest {
    /** Keeps every script a page is given, with its callback. */
    @Implements(WebView::class)
    class Scripts : ShadowWebView() {
        /**
         * Every script in call order, paired with its callback, which may be null.
         */
        val all = ArrayList<Pair<String, ValueCallback<String>?>>()

        @Implementation
        public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            all += script to callback
            // Calling super keeps ShadowWebView's last-evaluated script and callback up to date,
            // which other checks read.
            super.evaluateJavascript(script, callback)
        }
    }

    private val settings = "https://browser.example/release/settings.html"
    private lateinit var c: ActivityController<MainActivity>
    private lateinit var a: MainActivity
    private lateinit var page: PeregrineWebView

    private fun open(intent: Intent? = Intent("SETTINGS")) {
        // Reassigns c, a and page on every call, so references taken before a restart point at the
        // old activity.
        c = PageHost.launch(intent); a = c.get(); page = a.tabs.activeWebView
    }
    private fun say(vararg messages: String) = messages.forEach { PageHost.console(page, it, settings) }
    private fun visit(url: String): PeregrineWebView {
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        // The intent may switch or add a tab, so the active WebView is read after it is handled.
        return a.tabs.activeWebView.also { PageHost.page(it, url) }
    }
    private fun scripts(v: PeregrineWebView) = Shadow.extract<Scripts>(v).all
    /**
     * Assumes the tab bar's background is a ColorDrawable; the cast fails otherwise.
     */
    private fun bar() = (a.tabbar.background as ColorDrawable).color

    @Test
    fun settingsPageGetsInitAndItsMessagesTakeEffectAtOnce() {
        open()
        PageHost.page(page, settings)
        // The settings page receives init with every setting as an object literal; the default
        // text size is 100.
        assertTrue(shadowOf(page).lastEvaluatedJavascript.startsWith("init({getLastAPIversion:1,getTextSize:100,"))
        assertTrue(page.settings.mediaPlaybackRequiresUserGesture)

        say("getTextSize::150", "useThirdPartyCookies::switchBoolean", "autoPlayMedia::switchBoolean")
        assertEquals(150, page.settings.textZoom)
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(page))
        assertFalse(page.settings.mediaPlaybackRequiresUserGesture)
        PageHost.page(page, settings)
        // The changed text size shows up in the next init.
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains(",getTextSize:150,"))
    }

    @Test
    fun wipeAndDeleteRemoveWhatTheyNameAndOtherPagesChangeNothing() {
        open()
        val site = File(a.dataDir, "app_webview/https_site.example_0").apply { mkdirs() }
        val cached = File(a.dataDir, "cache/page").apply { parentFile!!.mkdirs(); writeText("x") }
        val own = File(a.dataDir, "cache/https_browser.example_0").apply { mkdirs() }
        CookieManager.getInstance().setCookie("https://site.example/", "k=v")

        // wipe::getTextSize resets the size to 100 even though 150 was just set. wipe::cache
        // removes the cache files but keeps the browser's own folder there. delete removes the
        // named folder under app_webview.
        say("getTextSize::150", "wipe::getTextSize", "wipe::cache", "wipe::cookies", "delete::https_site.example_0")
        // The same setting sent from another page's source is ignored, so init still shows 100.
        PageHost.console(page, "getTextSize::300", "https://site.example/")
        PageHost.page(page, settings)
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains(",getTextSize:100,"))
        assertFalse(site.exists())
        assertFalse(cached.exists())
        assertTrue(own.exists())
        assertEquals(null, CookieManager.getInstance().getCookie("https://site.example/"))
    }

    @Test
    fun focusLinkWarningControlsAndCacheSettingsGovernPagesBarsAndStart() {
        open()
        // Cache clearing at start is on by default; switching cleanCacheOnStart below turns it off
        // for the next start.
        assertTrue(shadowOf(page).wasClearCacheCalled())
        val v = visit("http://localhost:8080/")
        // By default, an http page gets a script hiding focus outlines and no warning script.
        assertTrue(scripts(v).any { "outline:none" in it.first } && scripts(v).none { "u26A0" in it.first })

        say("showFocus::switchBoolean", "showHTTPwarnings::switchBoolean", "showControlsOnTop::switchBoolean",
                "cleanCacheOnStart::switchBoolean")
        // Cleared so that only scripts from the replayed page are counted.
        scripts(v).clear()
        PageHost.page(v, "http://localhost:8080/")
        assertTrue(scripts(v).none { "outline:none" in it.first } && scripts(v).any { "u26A0" in it.first })
        // With controls on top, the tab bar is the window view's first child, and this still holds
        // after the restart.
        assertEquals(R.id.tabbar, a.windowView.getChildAt(0).id)

        c.pause().stop().destroy()
        open(null)
        assertEquals(R.id.tabbar, a.windowView.getChildAt(0).id)
        assertFalse(shadowOf(page).wasClearCacheCalled())
    }

    @Test
    fun nightModeDarkensTheBarsAndHubAndCoversPagesUntilTheyAreDark() {
        open()
        say("getNightModeType::always", "useNightModeOnWebsites::switchBoolean")
        PageHost.page(page, settings)
        assertTrue(scripts(page).any { "#424242" in it.first })
        val v = visit("http://localhost:8080/")
        // Night mode set to always gives the bars the dark colour.
        assertEquals(0xff212121.toInt(), bar())

        shadowOf(v).webViewClient.onPageStarted(v, "http://localhost:8080/", null)
        // While a page loads in night mode, blackSpace covers it.
        assertEquals(View.VISIBLE, a.blackSpace.visibility)
        shadowOf(v).webViewClient.onPageFinished(v, "http://localhost:8080/")
        // Answering the darkening script's callback, then letting a second pass, hides the cover.
        scripts(v).last { "background-color:#000000" in it.first }.second!!.onReceiveValue("null")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, a.blackSpace.visibility)

        c.newIntent(Intent("HUB"))
        assertEquals(0xff212121.toInt(), (a.hubView.background as ColorDrawable).color)
    }

    @Test
    fun customNightHoursDecideWhetherTheBarsAreDark() {
        open()
        // Formats the time h hours from now as HH:mm. A range from an hour before to an hour after
        // now contains the present, so the bar turns dark; a range starting an hour from now does
        // not, so the bar keeps the other colour.
        val hour = { h: Int -> SimpleDateFormat("HH:mm").format(Date(System.currentTimeMillis() + h * 3_600_000L)) }
        say("getNightModeStartTime::${hour(-1)}", "getNightModeEndTime::${hour(1)}")
        visit("http://localhost:8080/")
        assertEquals(0xff212121.toInt(), bar())
        say("getNightModeStartTime::${hour(1)}", "getNightModeEndTime::${hour(2)}")
        visit("http://localhost:8080/")
        assertEquals(0xff009688.toInt(), bar())
    }

    @Test
    fun pageColourColoursTheBarsWhileControlColouringIsOn() {
        open()
        say("getNightModeType::never")
        val v = visit("http://localhost:8080/")
        // Answers the page's last script with a JSON-quoted colour string, as the page's theme
        // colour query would return.
        val colour = { s: String -> shadowOf(v).lastEvaluatedJavascriptCallback.onReceiveValue("\"$s\"") }
        colour("#f00")
        assertEquals(Color.RED, bar())
        // The status and navigation bars get a darkened form of the page colour.
        assertEquals(ColorUtils.instance.darken(Color.RED), a.window.statusBarColor)
        assertEquals(ColorUtils.instance.darken(Color.RED), a.window.navigationBarColor)
        assertEquals(255, a.homeBtn.imageAlpha)
        colour("rgb(255, 255, 255)")
        assertEquals(Color.WHITE, bar())
        // On a white bar the home icon's alpha drops from 255 to 222.
        assertEquals(222, a.homeBtn.imageAlpha)

        say("shouldChangeControlColour::switchBoolean")
        colour("#ff0000")
        // With control colouring switched off, the bar returns to its default colour while the
        // system bars still follow the page.
        assertEquals(0xff009688.toInt(), bar())
        assertEquals(ColorUtils.instance.darken(Color.RED), a.window.statusBarColor)
    }

    @Test
    fun pageColoursAreReadInEachForm() {
        open()
        val v = visit("http://localhost:8080/")
        val colour = { s: String -> shadowOf(v).lastEvaluatedJavascriptCallback.onReceiveValue("\"$s\""); v.themeColor }
        // In rgba, an alpha written as an integer from 0 to 255 is kept as that alpha.
        assertEquals(Color.argb(128, 10, 20, 30), colour("rgba(10, 20, 30, 128)"))
        assertEquals(Color.GREEN, colour("#00ff00"))
        // rgba with a fractional alpha leaves the previous colour, green, in place.
        assertEquals(Color.GREEN, colour("rgba(0,0,0,0.5)"))
        // Three-digit hex is expanded, so #00f reads as blue.
        assertEquals(Color.BLUE, colour("#00f"))
    }

    @Test
    fun openTabsComeBackAtTheNextStartOnlyWhenRemembered() {
        open(null)
        visit("http://localhost:8080/a")
        c.pause().stop().destroy()
        open()
        // Without remembering tabs, a restart shows a single tab.
        assertEquals(1, tabTitles(a).size)

        say("shouldRememberTabs::switchBoolean")
        visit("http://localhost:8080/a")
        visit("http://intranet:8080/b")
        c.pause().stop().destroy()
        open(null)
        assertEquals(2, tabTitles(a).size)
        // Both tabs return, and the last visited one is loaded in the active tab.
        assertEquals("http://intranet:8080/b", loading(a.tabs.activeWebView))
    }

    @Test
    fun rememberedTabsShowTheFirstWhenAnOwnPageWasShown() {
        open()
        say("shouldRememberTabs::switchBoolean")
        visit("http://localhost:8080/a")
        visit("http://intranet:8080/b")
        a.findViewById<View>(R.id.new_tab).performClick()
        c.pause().stop().destroy()
        open(null)
        assertEquals(2, tabTitles(a).size)
        assertTrue(a.tabs.activeTab.isVisible)
        // When an own page was shown last, the restored active tab is the first one, so the URL
        // bar shows its host.
        assertEquals("localhost", PageHost.text(a, R.id.urlView))
    }
}
