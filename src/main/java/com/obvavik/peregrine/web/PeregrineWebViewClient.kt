/*
 * Drives the behaviour of each PeregrineView tab: it reacts to page start, commit, finish and
 * history callbacks, filters navigations and subresource requests through the manager's
 * getBlockType, and shows dialogs for blocked pages, HTTP authentication and SSL errors.
 * pageCommitted links the lifecycle callbacks: onPageStarted clears it, onPageCommitVisible sets
 * it, and onPageFinished runs the commit work itself when no commit callback arrived. Every
 * override casts its WebView to PeregrineView, so this client must only be attached to that type.
 * Work that needs the tab manager is skipped when manager is null.
 */
package com.obvavik.peregrine.web

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.net.http.SslError
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import com.obvavik.browse.R
import com.obvavik.peregrine.blocking.BlockLists
import com.obvavik.peregrine.blocking.BrowserSettings
import com.obvavik.peregrine.url.BrowserUi
import com.obvavik.peregrine.url.UrlUtils
import com.obvavik.peregrine.url.ViewTinter

import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL

internal typealias PeregrineView = PeregrineWebView

internal class PeregrineWebViewClient : WebViewClient() {

    /**
     * Cleared at each page start and set once commit work has run, so onPageFinished runs that
     * work only when commit never fired.
     */
    private var pageCommitted: Boolean = false
    /**
     * Holds the URL last passed to onPageStarted, or to handleBlockedUrl in dialog mode.
     */
    private var lastPageUrl: String = ""

    /**
     * Cancelling the handler stops the insecure load. With history, the current URL and title are
     * reported as loaded so the UI matches the page still shown. Without history there is nothing
     * to return to, so the tab is closed.
     */
    private fun recoverFromSslError(peregrineView: PeregrineView, handler: SslErrorHandler) {
        handler.cancel()
        if(peregrineView.canGoBack()) {
            peregrineView.manager?.onPageLoaded(peregrineView, peregrineView.url, peregrineView.title)
        }
        else {
            peregrineView.manager?.onCloseTab(peregrineView.id)
        }
    }

    /**
     * The result is used as shouldOverrideUrlLoading's answer, so true stops the WebView loading
     * the URL. A null or empty URL returns true and loads nothing. With showDialog false the URL
     * is only classified and no UI is shown. A null manager gives a null block type, so nothing is
     * treated as blocked.
     */
    private fun handleBlockedUrl(peregrineView: PeregrineView, url: String?, showDialog: Boolean): Boolean {
        if(url == null || url.isEmpty()) return true
        var badType = peregrineView.manager?.getBlockType(url)
        if(showDialog){
            lastPageUrl = url
            if(badType != null) {
                var host: String
                try {
                    val uri = URL(url)
                    host = uri.host
                }
                catch (e: MalformedURLException){
                    host = url
                }
                // The message names Safe Browsing only when the type equals
                // BlockLists.safeBrowsingType. Any other non-null type is labelled as ad blocking.
                // The whitelist button gets both the host and the full URL.
                val builder = BrowserUi.instance.createDialogBuilder(peregrineView.context)
                    .setTitle(peregrineView.resources.getString(R.string.blocked, host))
                    .setMessage(peregrineView.resources.getString(R.string.unsafe,
                                            peregrineView.resources.getString(if (badType == BlockLists.safeBrowsingType) R.string.safeBrowsing else R.string.AdBlock)))
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton("whitelist", WhitelistListener(peregrineView, host, url))
                builder.create().show()
            }
            else {
                // The resolved form is loaded only when it differs from the input, so an already
                // resolved URL is not loaded a second time.
                peregrineView.resolveInput(url) { resolved ->
                    if(url != resolved)
                        peregrineView.loadUrl(resolved)
                }
            }
        }
        return badType != null
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        val peregrineView = (view as PeregrineView)
        // Private tabs and reloads are kept out of visited history.
        if(!peregrineView.privateModeEnabled && !isReload){
            peregrineView.manager?.onPageLoaded(peregrineView, url, peregrineView.title)
        }
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        // Set first so a later onPageFinished does not repeat this work. Each setting read builds
        // a new BrowserSettings around a weak reference to the context.
        pageCommitted = true
        // At night the page gets night mode with the user's per-site choice. Otherwise the manager
        // is told loading has ended here.
        if(BrowserSettings(WeakReference(view.context)).isNightTime())
            (view as PeregrineView).applyNightMode(BrowserSettings(WeakReference((view as PeregrineView).context)).readBoolean(BrowserSettings.nightModeOnWebsites))
        else
            (view as PeregrineView).manager?.onLoadingChanged(false)
        if(!BrowserSettings(WeakReference((view as PeregrineView).context)).readBoolean(BrowserSettings.showFocus))
            (view as PeregrineView).disableTapHighlight()
        if(BrowserSettings(WeakReference((view as PeregrineView).context)).readBoolean(BrowserSettings.showHttpWarnings))
            (view as PeregrineView).addLinkWarning()
        if ((view as PeregrineView).isVisible)
            (view as PeregrineView).refreshUi()
        // Image documents are zoomed out by five zoomOut steps, so more of the image fits on
        // screen.
        if(UrlUtils.getMimeType((view as PeregrineView).context, url).startsWith("image/")){
            for(x in 1..5){
                view.zoomOut()
            }
        }
        (view as PeregrineView).updateThemeColor()
        (view as PeregrineView).injectAllScripts()
    }

    /**
     * Passing null to updateProgress ends the progress display for the visible tab.
     */
    override fun onPageFinished(view: WebView, url: String) {
        val peregrineView = (view as PeregrineView)
        peregrineView.isLoading = false
        if (peregrineView.isVisible) {
            BrowserUi.instance.updateProgress(peregrineView.manager?.activityRef?.get(), null)
        }
        // Covers pages whose commit callback never arrived. Otherwise only the theme colour is
        // refreshed, since the page may have changed it after commit.
        if(!pageCommitted) onPageCommitVisible(view, url)
        else (view as PeregrineView).updateThemeColor()
        // Only URLs with both this prefix and the ".html" suffix count as settings pages needing
        // initPage.
        if(url.startsWith("https://browser.example/release/settings") && url.endsWith(".html")) (view as PeregrineView).initPage()
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        pageCommitted = false
        lastPageUrl = url
        return (view as PeregrineView).run {
            // The AMP flag survives only a navigation to ampPageUrl itself. Any other URL clears
            // it, and it stays false from then on.
            isAmpPage = isAmpPage && url == ampPageUrl

            // Per-page state from the previous page (SSL message, translation, console) is reset
            // before the new load.
            sslErrorMessage = null
            translate = false
            console.clear()
            // The title is not known yet, so the URL is reported as the title.
            manager?.onPageLoaded(this, url, url)
            isLoading = true
            if (isVisible) {
                // Runs only while the activity behind the weak reference still exists.
                manager?.activityRef?.get()?.run {
                    val si = findViewById<ImageView>(R.id.securityIndicator)
                    if (si != null)
                        si.setImageResource(if (isSecurePage) R.drawable.ic_secure else R.drawable.ic_not_secure)
                    if (BrowserSettings(WeakReference(context)).isNightTime() && BrowserSettings(WeakReference(context)).readBoolean(BrowserSettings.nightModeOnWebsites))
                        manager?.onLoadingChanged(true)
                    // The activity takes the orientation this tab requested.
                    requestedOrientation = (view as PeregrineView).requestedOrientation
                    // A value of 1 shows the progress display as soon as loading starts.
                    BrowserUi.instance.updateProgress(this, 1)
                    if (!hasSearchTerms()) {
                        val homeIcon = findViewById<ImageView>(R.id.home)
                        if (homeIcon != null)
                            // The home button shows the hub icon only on the start page itself.
                            homeIcon.setImageResource(if ("https://browser.example/release/index.html" == url) R.drawable.ic_hub else R.drawable.ic_home)
                    }
                }
            }
        }
    }

    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
        val layout = LinearLayout(view.context)
        val username = EditText(view.context)
        val password = EditText(view.context)
        username.setHint(R.string.username)
        password.setHint(R.string.password)
        // Stored credentials prefill the fields. A missing pair or null entries become empty text.
        var pair: Array<String>? = view.getHttpAuthUsernamePassword(host, realm)
        if(pair == null) pair = arrayOf("", "")
        username.setText(if (pair[0] == null) "" else pair[0])
        password.setText(if (pair[1] == null) "" else pair[1])
        password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(view.resources.getDimensionPixelSize(R.dimen.alertDialogPadding), 0,
                view.resources.getDimensionPixelSize(R.dimen.alertDialogPadding), 0)
        for (v in arrayOf<EditText>(username, password)) {
            ViewTinter.instance.tintView(v, BrowserSettings(WeakReference(view.context)).isNightTime())
            // In daytime the default tint is replaced by a teal filter on each field background.
            if (!BrowserSettings(WeakReference(view.context)).isNightTime()){
                if(v.background != null)
                    v.background.clearColorFilter()
                if(v.background != null)
                    v.background.setColorFilter((0xFF009688).toInt(), PorterDuff.Mode.SRC_IN)
            }
            v.setSingleLine()
            layout.addView(v)
        }
        password.transformationMethod = PasswordTransformationMethod()
        // Every exit answers the handler: OK stores and submits the credentials, while Cancel and
        // a back-dismiss both cancel, so the request never waits forever.
        val dialogBuilder = BrowserUi.instance.createDialogBuilder(view.context)
                .setTitle(R.string.signIn)
                .setMessage(realm)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, AuthClickListener(view, host, realm, username, password, handler))
                .setNegativeButton(android.R.string.cancel, AuthCancelListener(handler))
                .setOnCancelListener(AuthDismissListener(handler))
        dialogBuilder.create().show()
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Only the primary error is described, so secondary errors on the same certificate are not
        // shown.
        val describeError : String = when (error.primaryError) {
            SslError.SSL_NOTYETVALID -> "The certificate is not yet valid"
            SslError.SSL_EXPIRED -> "The certificate has expired"
            SslError.SSL_IDMISMATCH -> "Hostname mismatch"
            SslError.SSL_UNTRUSTED -> "The certificate authority is not trusted"
            SslError.SSL_DATE_INVALID -> "The date of the certificate is invalid"
            SslError.SSL_INVALID -> "A generic error occurred"
            else -> "Unknown error"
        }

        // Going back and dismissing both recover. Only "Load anyway" proceeds.
        BrowserUi.instance.createDialogBuilder(view.context)
                .setTitle("This site is not secure")
                .setMessage("This might mean that someone's trying to fool you or steal any info you send to the server.\n\nInformation: $describeError")
                .setPositiveButton("Back to secure site") { _, _ -> recoverFromSslError(view as PeregrineView, handler) }
                .setNegativeButton("Load anyway", SslProceedListener(handler, view, describeError))
                .setOnCancelListener { recoverFromSslError(view as PeregrineView, handler) }
                .create().show()

        (view as PeregrineView).console.add(ConsoleMessage("SSL Error: $describeError", error.url, 0, ConsoleMessage.MessageLevel.ERROR))
    }

    @SuppressLint("NewApi")
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // didCrash false means the system killed the renderer rather than a crash. The URL is
        // reopened in a new tab with the same visibility and private mode, and true tells WebView
        // the app handled the loss. Returning false, on a crash or with no manager, lets the
        // system end the app.
        if (!detail.didCrash()) {
            (view as PeregrineView).manager?.run {
                val currentUrl = view.url
                val privateModeEnabled = view.privateModeEnabled
                val isForeground = view.isVisible
                this.onNavigate(currentUrl, isForeground, privateModeEnabled)
                // Closed after the new tab opens, so closing the last tab does not end the app.
                this.onCloseTab(view.id)
                return true
            }
        }
        else {
            Log.e("WEBVIEW",
                    "The WebView rendering process crashed!\n" +
                            "Renderer crashed because of an internal error, such as a memory access violation."
            )
        }
        return false
    }

    @SuppressLint("NewApi")
    override fun onSafeBrowsingHit(view: WebView, request: WebResourceRequest, threatType: Int, callback: SafeBrowsingResponse) {
        // The standard warning page is shown with reporting allowed.
        callback.showInterstitial(true)
    }

    override fun onScaleChanged(view: WebView, oldScale: Float, newScale: Float) {
        val peregrineView = (view as PeregrineView)
        // Zoom is stored as a percentage of the density-independent scale, for example newScale
        // 2.625 at density 2.625 gives 100.
        peregrineView.zoomLevel = (newScale * 100 / peregrineView.resources.displayMetrics.density).toInt()
        if (peregrineView.isVisible) peregrineView.manager?.onZoomChanged()
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        // Both overloads share one blocking path.
        return shouldInterceptRequest(view, url)
    }

    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        val peregrineView = (view as PeregrineView)
        // With the AMP ads setting on, AMP pages skip blocking entirely.
        if(peregrineView.isAmpPage && BrowserSettings(WeakReference(peregrineView.context)).readBoolean(BrowserSettings.showAdsOnAmp))
            return super.shouldInterceptRequest(view, url)
        var blockedType = peregrineView.manager?.getBlockType(url)
        // A request with a non-empty block type gets an empty HTML response instead of a network
        // fetch.
        if(blockedType != null && blockedType.isNotEmpty()) return WebResourceResponse("text/html", "UTF-8", "".byteInputStream())
        return super.shouldInterceptRequest(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        // The dialog is shown only for main-frame navigations. Blocked subframe navigations are
        // stopped without UI.
        return handleBlockedUrl((view as PeregrineView), url.toString(), request.isForMainFrame)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // This older callback gives no frame information, so it always takes the dialog path.
        return handleBlockedUrl((view as PeregrineView), url, true)
    }

    /**
     * The credentials are saved for this host and realm before they are submitted, so the next
     * prompt is prefilled.
     */
    private class AuthClickListener internal constructor(private val view: WebView, private val host: String, private val realm: String, private val username: EditText, private val password: EditText, private val handler: HttpAuthHandler) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            view.setHttpAuthUsernamePassword(host, realm, username.text.toString(), password.text.toString())
            handler.proceed(username.text.toString(), password.text.toString())
        }
    }

    private class AuthCancelListener internal constructor(private val handler: HttpAuthHandler) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            handler.cancel()
        }
    }

    private class AuthDismissListener internal constructor(private val handler: HttpAuthHandler) : DialogInterface.OnCancelListener {

        override fun onCancel(dialog: DialogInterface) {
            handler.cancel()
        }
    }

    /**
     * After proceeding, the error text is kept on the tab and the security indicator is set to not
     * secure.
     */
    private class SslProceedListener internal constructor(private val handler: SslErrorHandler, private val view: WebView, private val message: String) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, whichButton: Int) {
            handler.proceed()
            (view as PeregrineView).sslErrorMessage = message
            (view as PeregrineView).manager?.run {
                val si = this.activityRef?.get()?.findViewById<ImageView>(R.id.securityIndicator)
                if (si != null) si.setImageResource(R.drawable.ic_not_secure)
            }
        }
    }

    private class WhitelistListener internal constructor(private val peregrineView: PeregrineView, private val domain: String, private val url: String) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            // The host is whitelisted first, so the reload of the full URL is no longer blocked.
            peregrineView.manager?.onWhitelisted(domain)
            peregrineView.loadContent(url)
        }
    }

}
