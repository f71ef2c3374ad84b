/*
 * Configures a WebView as a browser tab, turns typed input into a loadable address, and runs page
 * scripts from WebScripts. Construction sets engine options, cookie rules, the two clients, the
 * user agent and the network state. The setters of privateModeEnabled, desktopModeEnabled,
 * searchTerms and webFullscreenCallback apply their change to the engine as soon as they are
 * assigned. loadContent sends input through resolveInput, which may open another app, build a
 * search address, or call resolveAcceleratedUrl to ask FetchTask and ReachabilityTask. lastHost
 * and lastPageUrl are kept between these calls so the same address is not looked up again. Results
 * come back to the caller through callbacks, and changes to theme, loading and fullscreen are
 * reported to the Manager.
 */
package com.obvavik.peregrine.web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import com.obvavik.browse.R
import com.obvavik.peregrine.blocking.BrowserSettings
import com.obvavik.peregrine.blocking.VoiceCache
import com.obvavik.peregrine.b.FetchTask
import com.obvavik.peregrine.b.ReachabilityTask
import com.obvavik.peregrine.url.PermissionUtils
import com.obvavik.peregrine.url.UrlUtils
import org.json.JSONArray
import org.json.JSONException
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.regex.Pattern

class PeregrineWebView(context: Context?) : WebView(context) {

    /**
     * Callbacks the tab uses to report to its owner; in this class the view calls only voicesJson,
     * onThemeChanged, onLoadingChanged and onFullscreenChanged.
     */
    interface Manager {
        val voicesJson: String
        val activityRef: WeakReference<Activity>

        fun onPageLoaded(view: PeregrineWebView, url: String, title: String)
        fun onCloseTab(tabId: Int)
        fun onNavigate(url: String, foreground: Boolean, privateMode: Boolean)
        fun onFocusRequested(tabId: Int)
        fun onWhitelisted(domain: String)
        fun onFullscreenChanged()
        fun onLoadingChanged(loading: Boolean)
        fun onThemeChanged()
        fun onZoomChanged()
        fun getBlockType(url: String): String?
        fun handleConsoleMessage(webView: PeregrineWebView, consoleMessage: ConsoleMessage): Boolean
    }

    /**
     * Flipped by toggleTranslate; true means the translate script has been run on the current
     * page.
     */
    var translate = false
    /**
     * Turning this on stops saving form data, disables the app cache and blocks third-party
     * cookies. Turning it off restores the first two but leaves third-party cookies blocked.
     */
    var privateModeEnabled = false
        set(value) {
            settings?.setSaveFormData(!value)
            settings?.setAppCacheEnabled(!value)
            if (value) setAcceptThirdPartyCookies(false)
            field = value
        }
    /**
     * Set by resolveAcceleratedUrl when the look-up returned an address different from the input.
     */
    var isAmpPage = false
    /** The page the AMP look-up resolved to last; it keeps isAmpPage while it loads. */
    var ampPageUrl = ""
    var requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    var isLoading = false
    /**
     * Host plus path, with no trailing slash, of the last input the acceleration look-up ran for.
     */
    private var lastHost = ""
    /**
     * Host plus path of the last input that reached the reachability probe; a repeat of it skips
     * the probe.
     */
    private var lastPageUrl = ""
    /**
     * Read once, before buildUserAgent replaces the agent, so extractAgentVersion always parses
     * the engine's own version tokens.
     */
    private val originalUserAgent: String = settings.userAgentString
    /**
     * Null clears all find highlights, an empty string leaves them as they are, and any other text
     * starts a new find. hasSearchTerms and hasSearchTermsSet tell these cases apart.
     */
    var searchTerms: String? = null
        set(value) {
            if (value == null) {
                clearMatches()
            } else if (value.isNotEmpty()) {
                findAllAsync(value)
            }
            field = value
        }
    val console = ConsoleLog()
    var manager: Manager? = null
    // Default theme color #009688
    var themeColor = -16738680
        private set
    /**
     * The initializer does not run the setter, so init assigns this again to apply it. Initial
     * scale example at density 2.0: desktop on a small device gives 45 × 2 = 90, and every other
     * case gives 100 × 2 = 200. Wide viewport is always on for large devices; on small ones it is
     * off only in desktop mode. Each assignment reloads the page.
     */
    var desktopModeEnabled = resources.getBoolean(R.bool.isLarge)
        set(value) {
            setInitialScale((if (value && !resources.getBoolean(R.bool.isLarge)) 45f else 100f).times(resources.displayMetrics.density).toInt())
            settings?.useWideViewPort = !resources.getBoolean(R.bool.isLarge) && !value || resources.getBoolean(R.bool.isLarge)
            settings?.loadWithOverviewMode = true
            settings?.userAgentString = buildUserAgent(value)
            field = value
            reload()
        }
    /**
     * The previous callback is told its view is hidden before it is replaced, so assigning null
     * also ends web fullscreen.
     */
    var webFullscreenCallback: WebChromeClient.CustomViewCallback? = null
        set(value) {
            field?.onCustomViewHidden()
            field = value
        }
    var zoomLevel = 100
    var webFilePathCallback: ValueCallback<Array<Uri>>? = null
    var webPermissionCallback: PermissionUtils.PermissionCallback? = null
    var sslErrorMessage: String? = null
    var loadWhenReady: String? = null

    /**
     * The order matters. The clients are installed before desktop mode is applied, and desktop
     * mode reloads the page.
     */
    init {
        setLayerType(View.LAYER_TYPE_HARDWARE, null)

        settings?.apply {
            builtInZoomControls = true
            setSupportZoom(true)
            displayZoomControls = false
            javaScriptEnabled = true
            setGeolocationEnabled(true)
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            databaseEnabled = false
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false
            defaultTextEncodingName = "UTF-8"
        }

        setWebContentsDebuggingEnabled(false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings?.setSafeBrowsingEnabled(true)
            setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, false)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            WebView.startSafeBrowsing(this.context, null)
        }

        id = View.generateViewId()
        isSaveEnabled = true

        CookieManager.setAcceptFileSchemeCookies(false)
        CookieManager.getInstance().setAcceptCookie(true)
        webViewClient = PeregrineWebViewClient()
        webChromeClient = PeregrineChromeClient(WeakReference(this))

        // Runs the desktopModeEnabled setter, which builds the user agent, sets the scale and
        // reloads.
        desktopModeEnabled = resources.getBoolean(R.bool.isLarge)

        // The constructor's context must not be null here, or the !! throws.
        val browserSettings = BrowserSettings(WeakReference(context!!))
        settings?.mediaPlaybackRequiresUserGesture = !browserSettings.readBoolean(BrowserSettings.autoPlayMedia)
        settings?.textZoom = browserSettings.readInt(BrowserSettings.textSize)
        // privateModeEnabled is still false at this point, so only the stored setting decides.
        setAcceptThirdPartyCookies(!privateModeEnabled && browserSettings.readBoolean(BrowserSettings.thirdPartyCookies))

        // Treated as online unless an active network reports being disconnected
        val connectivityManager = this.context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNetworkInfo: NetworkInfo? = connectivityManager?.activeNetworkInfo
        setNetworkAvailable(connectivityManager == null || activeNetworkInfo == null || activeNetworkInfo.isConnected)
    }

    /**
     * Rebuilds an agent string from the engine's version tokens. Tablet mode gives "Mozilla/V
     * (Linux; CrOS <arch>) AppleWebKit/V (KHTML, like Gecko) Chrome/V Safari/V Peregrine/…". Phone
     * mode swaps the middle for "Android <release>; <device name>" and adds "Mobile " after the
     * Chrome version.
     */
    private fun buildUserAgent(tabletUa: Boolean): String {
        val prefix = "Mozilla/${extractAgentVersion("Mozilla")} ("
        val os = StringBuilder("Linux; ")

        val name: String?
        if (tabletUa) {
            os.append("CrOS ")
            name = System.getProperty("os.arch")
        } else {
            os.append("Android ")
            os.append(Build.VERSION.RELEASE)
            os.append("; ")
            name = deviceName()
        }

        val osFinalized = os.append(name).toString()
        val webkit = ") AppleWebKit/${extractAgentVersion("AppleWebKit")} (KHTML, like Gecko) "
        val chrome = "Chrome/${extractAgentVersion("Chrome")} ${(if (tabletUa) "" else "Mobile ")}"
        val safari = "Safari/${extractAgentVersion("Safari")} "
        val peregrine = "Peregrine/6.3.0"

        return "$prefix$osFinalized$webkit$chrome$safari$peregrine"
    }

    /**
     * Takes the text after the first "engine/" up to the next space. For "… Chrome/X Mobile
     * Safari/Y" with engine "Chrome", this returns "X". The token must be in originalUserAgent, or
     * indexing [1] throws.
     */
    private fun extractAgentVersion(engine: String): String {
        return Regex("$engine/").split(originalUserAgent, 0)[1]
                .let { Regex(" ").split(it, 0)[0] }
    }

    private fun resolveAcceleratedUrl(newUrl: String): String {
        val hostFile = try {
            (URL(newUrl).host + URL(newUrl).path).removeSuffix("/")
        } catch (e: MalformedURLException) {
            newUrl
        }

        var finalUrl = newUrl

        try {
            // The look-up runs only for a new host and path, and blocks the caller for up to 250
            // ms. A null result keeps the input. lastHost is updated first, so a timeout still
            // marks this input as tried.
            if (hostFile != lastHost) {
                lastHost = hostFile

                val url = "${if (!finalUrl.startsWith("http") && !finalUrl.startsWith("ftp://")) "http://" else ""}$finalUrl"

                val newInput = FetchTask("page acceleration", null).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, url, context.packageName)
                        .get(250, TimeUnit.MILLISECONDS) as String? ?: finalUrl
                isAmpPage = newInput != finalUrl && newInput != url
                ampPageUrl = newInput
                finalUrl = newInput
            }
        } catch (ignored: InterruptedException) {
        } catch (ignored: ExecutionException) {
        } catch (ignored: TimeoutException) {
        }

        // Input with no scheme, such as "a.com", does not match here and goes on to the probe.
        if (finalUrl.startsWith("http") || finalUrl.startsWith("ftp://")) {
            // https and ftp URLs and the page probed last are returned without another reachability
            // check; other http URLs fall through to the probe.
            if (finalUrl.startsWith("https://") || finalUrl.startsWith("ftp://") || hostFile == lastPageUrl) {
                return finalUrl
            }
        }

        lastPageUrl = hostFile

        try {
            val withoutScheme = finalUrl.replace("http://", "")
            val protocol = "http${if (ReachabilityTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            URL("https://$withoutScheme").host)
                            .get(ReachabilityTask.timeoutMs.toLong(), TimeUnit.MILLISECONDS) as Boolean) "s" else ""}"
            finalUrl = "$protocol://$withoutScheme"
        } catch (ignored: InterruptedException) {
        } catch (ignored: ExecutionException) {
        } catch (ignored: TimeoutException) {
        } catch (ignored: MalformedURLException) {
        }

        return finalUrl
    }

    fun onShown() = refreshUi()

    /**
     * Fits the page body to the window's width, for the moments that width changes: the tab is
     * shown, its page commits while visible, or the screen turns.
     */
    fun refreshUi() = evaluateJavascript(WebScripts.instance.viewportScript, null)

    /**
     * The script's result comes back as a JSON string. It is unquoted and trimmed, and an empty
     * result or "null" is ignored.
     */
    fun updateThemeColor() {
        evaluateJavascript(WebScripts.instance.headerColorScript) { s ->
            var i = s
            if (i.startsWith("\"") && i.endsWith("\"")) {
                i = i.substring(1, i.length - 1)
            }
            i = i.trim()
            if (i.isNotEmpty() && i != "null") {
                val rgb = Pattern.compile("rgb *\\( *([0-9]+), *([0-9]+), *([0-9]+) *\\)").matcher(i)
                val rgba = Pattern.compile("rgba *\\( *([0-9]+), *([0-9]+), *([0-9]+), *([0-9]+) *\\)").matcher(i)
                // "rgb(0, 150, 136)" uses Color.rgb. In the rgba form the fourth integer becomes
                // alpha, so a fractional alpha such as 0.5 falls through to parseColor. A short
                // hex such as "#abc" is widened to "#aabbcc". Anything parseColor rejects keeps
                // the current color.
                themeColor = try {
                    if (rgb.matches()) {
                        Color.rgb(Integer.parseInt(rgb.group(1)), Integer.parseInt(rgb.group(2)), Integer.parseInt(rgb.group(3)))
                    } else if (rgba.matches()) {
                        Color.argb(
                                Integer.parseInt(rgba.group(4)),
                                Integer.parseInt(rgba.group(1)),
                                Integer.parseInt(rgba.group(2)),
                                Integer.parseInt(rgba.group(3)))
                    } else {
                        Color.parseColor(
                                if (i.startsWith("#") && i.length == 4) {
                                    "#" + i[1] + i[1] + i[2] + i[2] + i[3] + i[3]
                                } else {
                                    i
                                }
                        )
                    }
                } catch (e: IllegalArgumentException) {
                    themeColor
                }
                // Reached even when parsing failed, so the manager may be told of a color that did
                // not change.
                if (isVisible) manager?.onThemeChanged()
            }
        }
    }

    /**
     * INVISIBLE still counts as visible; only GONE does not.
     */
    val isVisible: Boolean
        get() = visibility != View.GONE

    fun hasSearchTerms(): Boolean =
        !searchTerms.isNullOrEmpty()

    fun hasSearchTermsSet(): Boolean =
        searchTerms != null

    /**
     * True if either the system UI flags hold the value setFullscreenMode uses or a web fullscreen
     * callback is held.
     */
    val isFullscreen: Boolean
        get() = systemUiVisibility == 5894 || webFullscreenCallback != null

    /**
     * Needs a page address with an https, data or about scheme, and no recorded SSL error.
     */
    val isSecurePage: Boolean
        get() {
            val url = url
            return !url.isNullOrEmpty() &&
                    (url.startsWith("https://") || url.startsWith("data:") || url.startsWith("about:")) &&
                    sslErrorMessage.isNullOrEmpty()
        }

    /**
     * Wraps the CSS or script with buildStyleInjection before running it, and adapts a Kotlin
     * callback through CallbackAdapter.
     */
    private fun runJavascript(js: String, callback: ((String) -> Unit)?) {
        val cleanJs = WebScripts.instance.buildStyleInjection(js)
        evaluateJavascript(cleanJs, if (callback == null) null else CallbackAdapter(callback))
    }

    /**
     * Pages under the release prefix and data:text/html pages get the material styling whatever
     * dark is. Other pages get the dark CSS only when dark is true, and dark false changes nothing
     * on them. In both cases loading is reported as finished 500 ms after the script returns, but
     * only if the tab is visible.
     */
    fun applyNightMode(dark: Boolean) {
        val url = url
        when {
            !url.isNullOrEmpty() && (url.startsWith("https://browser.example/release/") || url.startsWith("data:text/html")) -> {
                evaluateJavascript(WebScripts.instance.materialClassScript, null)
                runJavascript(WebScripts.instance.materialDarkCss
                ) {
                    Handler().postDelayed({ if (isVisible) manager?.onLoadingChanged(false) }, 500)
                }
            }

            dark -> runJavascript(WebScripts.instance.darkThemeCss
            ) {
                Handler().postDelayed({ if (isVisible) manager?.onLoadingChanged(false) }, 500)
            }
        }
    }

    /**
     * The page source reaches callback unquoted, URI-decoded and HTML-escaped, through
     * DecodingCallback.
     */
    fun fetchPageHtml(callback: (String) -> Unit) {
        evaluateJavascript(WebScripts.instance.htmlSourceScript, DecodingCallback(callback))
    }

    fun highlightCode(code: String) {
        val url = url
        // Acts only on data:text/html pages. Empty code shows an error icon instead. Backslashes and
        // line breaks are escaped, as the code goes into a JavaScript string.
        if (url.startsWith("data:text/html")) {
            // Writes into the third fixed tab's content area, then calls Rainbow.color() so the
            // inserted block is coloured.
            evaluateJavascript(
                    if (code.isEmpty()) {
                        "document.querySelector(\"#fixed-tab-3 .page-content\").innerHTML = \"<i class='material-icons'>error</i>\";"
                    } else {
                        "document.querySelector(\"#fixed-tab-3 .page-content\").setAttribute('style', 'padding:0 !important;');" +
                        "document.querySelector(\"#fixed-tab-3 .page-content\").innerHTML = \"<pre style='overflow-x:auto;margin:0;'><code data-language='html'>${code.replace("\\", "\\\\").replace("\n", "\\n")}</code></pre>\";" +
                        "Rainbow.color();"
                    }, null)
        }
    }

    /**
     * On Android versions below Lollipop this does nothing.
     */
    fun setAcceptThirdPartyCookies(enabled: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled)
        }
    }

    /**
     * The list starts with /favicon.ico on the page's host, which is left out if the address does
     * not parse. Then the script's JSON array is added, each entry resolved against the page
     * address, with duplicates dropped and order kept. On a JSON or encoding error the callback is
     * never invoked.
     */
    fun collectIconUrls(callback: (ArrayList<String>) -> Unit) {
        val script = WebScripts.instance.iconsScript
        evaluateJavascript(script) {
            try {
                val result = ArrayList<String>()
                try {
                    val defaultFavicon = "https://${URL(url).host}/favicon.ico"
                    result.add(defaultFavicon)
                } catch (ignored: MalformedURLException) {
                }
                JSONArray(it).let { a ->
                    (0 until a.length()).map { a.getString(it) }.map { UrlUtils.resolveUrl(url, it) }.forEach {
                        if (!result.contains(it)) result.add(it)
                    }
                }
                callback.invoke(result)
            } catch (e: JSONException) {
            } catch (e: UnsupportedEncodingException) {
            }
        }
    }

    override fun setNetworkAvailable(networkUp: Boolean) {
        super.setNetworkAvailable(networkUp)
        // With no network, pages load only from cache.
        settings?.cacheMode = if (networkUp) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ONLY
    }

    /**
     * Pauses, detaches from the parent, drops the tag, clears history and removes child views
     * before the engine is destroyed.
     */
    override fun destroy() {
        onPause()
        (parent as ViewGroup?)?.removeView(this)
        tag = null
        clearHistory()
        removeAllViews()
        super.destroy()
    }

    fun loadContent(data: String) {
        if (data.startsWith("<!DOCTYPE html>")) {
            loadData(data, "text/html; charset=utf-8", "utf-8")
            return
        }
        if (data.startsWith("noChecks:")) {
            loadUrl(data.replace("noChecks:", ""))
            return
        }
        resolveInput(data) { loadUrl(it) }
    }

    /**
     * Empty input returns without calling the callback. about:, javascript:, data: and
     * release-prefix input is passed on unchanged.
     */
    fun resolveInput(newInput: String, callback: (String) -> Unit) {
        if (newInput.isEmpty()) {
            return
        }

        var url = newInput

        if (!(url.startsWith("about:") || url.startsWith("javascript:") || url.startsWith("data:") || url.startsWith("https://browser.example/release/"))) {
            if (!UrlUtils.isHostAddress(url)) {
                // Handed to another app, if there is one, and the callback is not invoked.
                if (url.startsWith("geo:") || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("market://")) {
                    try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (ignored: ActivityNotFoundException) {}
                    return
                } else if (url.startsWith("https://play.app.goo.gl/?link=")) {
                    try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Uri.decode(url.replace("https://play.app.goo.gl/?link=", ""))))) } catch (ignored: ActivityNotFoundException) {}
                    return
                } else if (!UrlUtils.isValidUrl(url)) {
                    val browserSettings = BrowserSettings(WeakReference(context))
                    // Spaces become '+', and the rest is percent-encoded, before filling the engine's
                    // {searchTerms} placeholder.
                    val query = Uri.encode(newInput, " ").replace(" ", "+")
                    url = browserSettings.readString(BrowserSettings.searchEngine).replace("{searchTerms}", query) // Use search engine
                } else {
                    // May block while resolveAcceleratedUrl waits for its tasks.
                    url = resolveAcceleratedUrl(newInput)
                }
            } else if (!url.startsWith("http")) {
                url = "http://$newInput"
            }
        }

        callback.invoke(url)
    }

    fun disableTapHighlight() {
        runJavascript(WebScripts.instance.tapHighlightCss, null)
    }

    fun addLinkWarning() {
        runJavascript(WebScripts.instance.linkWarningCss, null)
    }

    fun injectAllScripts() {
        val url = url
        if (!url.isNullOrEmpty()) {
            if (url.startsWith("http://")) {
                return
            }

            evaluateJavascript(WebScripts.instance.shareScript, null)
            evaluateJavascript(WebScripts.instance.orientationPolyfill, null)
            evaluateJavascript(WebScripts.instance.notificationPolyfill, null)
            evaluateJavascript(WebScripts.instance.fullscreenPolyfill, null)
            evaluateJavascript(WebScripts.instance.buildSpeechScript(manager?.voicesJson ?: "[${VoiceCache.getDefaultVoiceDescription()}]"), null)
        }
    }

    fun initPage() {
        // Puts the string form of a fresh BrowserSettings into the page's init call.
        evaluateJavascript("init(${BrowserSettings(WeakReference(context))});", null)
    }

    /**
     * Turning translation off reloads the page instead of undoing the injected script and CSS.
     */
    fun toggleTranslate() {
        if (!translate) {
            evaluateJavascript(WebScripts.instance.translateScript, null)
            runJavascript(WebScripts.instance.translateCss, null)
        } else {
            reload()
        }
        translate = !translate
    }

    /**
     * Enabling sets the full-screen flag value. Disabling while that value is set restores the
     * visible UI. Disabling when it is not set clears webFullscreenCallback, whose setter hides
     * the custom view. The manager hears only about disabling.
     */
    fun setFullscreenMode(enabled: Boolean) {
        if (systemUiVisibility == 5894 || enabled) {
            systemUiVisibility = if (enabled) 5894 else View.SYSTEM_UI_FLAG_VISIBLE
        } else {
            webFullscreenCallback = null
        }

        if (!enabled) {
            manager?.onFullscreenChanged()
        }
    }

    /**
     * Adapts a Kotlin callback to ValueCallback for page text that comes back as a quoted,
     * URI-encoded JSON string.
     */
    private class DecodingCallback constructor(private val callback: (String) -> Unit) : ValueCallback<String> {

        private fun decodeAndDeliver(value: String) {
            // The argument is a quoted JSON string of length two or more. It is unquoted,
            // URI-decoded (so '+' stays '+'), then HTML-escaped for display as text.
            callback.invoke(TextUtils.htmlEncode(Uri.decode(value.substring(1, value.length - 1))))
        }

        override fun onReceiveValue(value: String) {
            decodeAndDeliver(value)
        }
    }

    companion object {
        /**
         * When the model already begins with the manufacturer, ignoring case, the model alone is
         * returned. Example: manufacturer "acme" with model "X1" gives "Acme X1", while model
         * "Acme X1" is returned as it is.
         */
        private fun deviceName(): String {
            val model = Build.MODEL.toLowerCase()
            val manufacturer = Build.MANUFACTURER.toLowerCase()
            return if (model.startsWith(manufacturer)) {
                Build.MODEL
            } else {
                Build.MANUFACTURER.replaceFirst(Build.MANUFACTURER[0], Character.toUpperCase(Build.MANUFACTURER[0])) + " ${Build.MODEL}"
            }
        }
    }
}
