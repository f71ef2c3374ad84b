/*
 * Runs a tabbed browser around custom WebViews and relays their callbacks into the browser's
 * controls. TabManager owns the tabs and reports to TabListener, which gives each new tab a
 * PeregrineViewManager, download and long-press handlers and its first page. Page events come back
 * through that manager, including console messages that carry commands from the bundled settings
 * page and from page scripts. The search bar, hub and overflow menu are overlays created on first
 * use, and their visibility decides whether applyThemeColors may recolor the bars. onCreate must
 * call setContentView before any lazy view is read, and onNewIntent sends later intents through
 * the same handleIntent path.
 */
package com.obvavik.peregrine

import android.annotation.TargetApi
import android.app.Activity
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintManager
import android.speech.tts.TextToSpeech
import android.text.Html
import android.text.format.Formatter
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewDatabase
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.obvavik.browse.R
import com.obvavik.peregrine.blocking.BlockLists
import com.obvavik.peregrine.blocking.BrowseStore
import com.obvavik.peregrine.blocking.BrowserSettings
import com.obvavik.peregrine.blocking.VoiceCache
import com.obvavik.peregrine.tabs.TabManager
import com.obvavik.peregrine.tabs.TabView
import com.obvavik.peregrine.b.FetchTask
import com.obvavik.peregrine.url.BrowserUi
import com.obvavik.peregrine.url.ColorUtils
import com.obvavik.peregrine.url.PermissionUtils
import com.obvavik.peregrine.url.UrlUtils
import com.obvavik.peregrine.url.ViewTinter
import com.obvavik.peregrine.web.PeregrineWebView
import java.io.File
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.text.DateFormat
import java.util.Locale

class MainActivity : Activity() {

    /**
     * Action codes for performShareAction; they are only compared with each other, so any three
     * distinct values work.
     */
    private val continuePcAction = 1
    private val openInAction = 2
    private val shareAction = 3

    /**
     * Lazy, and its first read needs the inflated activity layout, so nothing may touch it before
     * setContentView in onCreate; TabListener receives every tab change.
     */
    val tabs by lazy { TabManager(findViewById<ViewGroup>(R.id.tabs), TabListener()) }
    val preferences by lazy { BrowserSettings(WeakReference(this))}
    val textToSpeechEngine by lazy { VoiceCache(WeakReference(this)) }
    /**
     * classify returns a block type for a URL or null when it is allowed; reload and
     * whitelistDomain change its lists at runtime.
     */
    val hostBlocker by lazy { BlockLists(preferences) }
    val hub by lazy {
        BrowseStore(preferences)
    }

    private val decorWindowView by lazy { findViewById<RelativeLayout>(R.id.decorWindowView) }
    val windowView by lazy { findViewById<LinearLayout>(R.id.windowView) }
    private val webContainer by lazy { findViewById<RelativeLayout>(R.id.webContainer) }
    /**
     * Full-size black overlay that is hidden by default and shown by onLoadingChanged while a page
     * loads; an IllegalStateException from addView is ignored, and the view is still returned.
     */
    val blackSpace by lazy {
        RelativeLayout(this).let {
            it.setBackgroundColor(Color.BLACK)
            it.visibility = View.GONE
            it.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            try {
                // Adding at childCount puts the overlay above every web view, which onTabAdded
                // always inserts at index 0.
                webContainer.addView(it, webContainer.childCount)
            } catch (ignore: IllegalStateException) {}
            it
        }
    }
    val actionBarLayout by lazy { findViewById<LinearLayout>(R.id.actionbar) }
    val homeBtn by lazy { findViewById<ImageView>(R.id.home) }
    val securityIndicator by lazy { findViewById<ImageView>(R.id.securityIndicator) }
    val moreBtn by lazy { findViewById<ImageView>(R.id.more) }
    val tabbar by lazy { findViewById<HorizontalScrollView>(R.id.tabbar) }

    /**
     * Created hidden on first read; its visibility is the search-bar-open flag checked by
     * applyThemeColors and onBackPressed.
     */
    private val searchBarLayout by lazy { inflateIntoDecor(R.layout.searchbar) }
    val et by lazy { searchBarLayout.findViewById<EditText>(R.id.editText) }
    val suggestions by lazy { searchBarLayout.findViewById<LinearLayout>(R.id.suggestions) }

    /**
     * On first read the hub is inflated hidden, and each section button is bound to showHubSection
     * with its store key; the close button gets its own listener.
     */
    val hubView by lazy {
        inflateIntoDecor(R.layout.hub).also { hubLayout ->
            hubLayout.findViewById<View>(R.id.bookmarks).setOnClickListener { showHubSection(BrowseStore.bookmarksKey) }
            hubLayout.findViewById<View>(R.id.downloads).setOnClickListener { showHubSection(BrowseStore.downloadsKey) }
            hubLayout.findViewById<View>(R.id.history).setOnClickListener { showHubSection(BrowseStore.historyKey) }
            hubLayout.findViewById<View>(R.id.closeHub).setOnClickListener(HubCloseClickListener(hubLayout, HubBuilder(this)))
        }
    }

    /**
     * Non-null only while the overflow menu is showing; the dismiss listener resets it, and the
     * more button uses it to choose between opening and closing the menu.
     */
    var menuPopup: PopupWindow? = null

    /**
     * Inflates a layout with no parent, hides it, sizes it to fill, and appends it to
     * decorWindowView so it draws over the normal window content; the layout root must be a
     * LinearLayout.
     */
    fun inflateIntoDecor(layoutResID: Int): LinearLayout {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        val l = inflater?.inflate(layoutResID, null) as LinearLayout
        l.visibility = View.GONE
        l.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        decorWindowView.addView(l)

        return l
    }

    /**
     * Builds one text row of the overflow menu: opt[0] is the start drawable and opt[1] the string
     * resource. A disabled row stays visible but greyed and ignores clicks.
     */
    private fun createMenuItem(opt: Array<Int>, disabled: Boolean, clickListener: (TextView) -> Unit): TextView {
        val holder = TextView(this)
        // Each row is exactly defaultSize tall; showOverflowMenuView relies on this when it
        // computes the popup offset.
        holder.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, holder.resources.getDimensionPixelSize(R.dimen.defaultSize))
        holder.gravity = Gravity.CENTER_VERTICAL
        holder.maxLines = 1
        holder.setSingleLine(true)

        val padding = holder.resources.getDimensionPixelOffset(R.dimen.tabPadding)
        holder.setPaddingRelative(padding * 2, padding, padding * 2, padding)
        holder.compoundDrawablePadding = padding * 2
        holder.setCompoundDrawablesRelativeWithIntrinsicBounds(opt[0], 0, 0, 0)
        holder.setText(opt[1])

        holder.setOnClickListener {
            if (!disabled) {
                // The popup closes before the action runs, so the action may open dialogs or
                // change menuPopup.
                menuPopup?.dismiss()
                clickListener(holder)
            }
        }
        holder.isEnabled = !disabled

        return holder
    }

    /**
     * Sends an intent by action: the panic trigger wipes all stored data and exits, three custom
     * actions open settings, the hub or a private tab, and any other intent opens its data URI in
     * a new foreground tab; a null intent or one with no data does nothing.
     */
    private fun handleIntent(intent: Intent?) {
        when (intent?.action) {
            "info.guardianproject.panic.action.TRIGGER" -> {
                // Clean up app state
                WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword()
                // Wipes saved HTTP auth, form data, cookies and the WebView cache before the hub
                // lists and settings are cleared.
                WebViewDatabase.getInstance(this).clearFormData()
                CookieManager.getInstance().removeAllCookies(null)
                WebView(this).clearCache(true)

                hub.clearType(BrowseStore.bookmarksKey)
                hub.clearType(BrowseStore.downloadsKey)
                hub.clearType(BrowseStore.historyKey)
                preferences.clearPreferences("settings")

                // The activity ends right after the wipe, so no tab shows content loaded before
                // it.
                finish()
            }
            "SETTINGS" -> {
                tabs.addTab(TabView(WeakReference(this), "https://browser.example/release/settings.html", false), true)
            }
            "HUB" -> {
                showHubScreen()
            }
            "NEW_PRIVATE_TAB" -> {
                tabs.addTab(TabView(WeakReference(this), null, true), true)
            }
            else -> {
                // A non-empty dataString is used first; otherwise the data Uri's string form is
                // used, if there is one.
                if (intent?.dataString != null && intent.dataString?.isNotEmpty() == true) {
                    tabs.addTab(TabView(WeakReference(this), intent.dataString, false), true)
                } else {
                    intent?.data?.let { tabs.addTab(TabView(WeakReference(this), it.toString(), false), true) }
                }
            }
        }
    }

    /**
     * Runtime permission requests exist only from API 23; on older devices install-time grants
     * apply, so the call is skipped. Request code 1 is never checked, since
     * onRequestPermissionsResult matches requests by their permission arrays.
     */
    private fun requestPermissionsIfNeeded(permissions: Array<String>) {
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(permissions, 1)
        }
    }

    private fun performShareAction(action: Int) {
        try {
            val shareIntent = if (action == openInAction)
                                    Intent(Intent.ACTION_VIEW, Uri.parse(tabs.activeWebView.url))
                                else Intent(Intent.ACTION_SEND)
            if (action == continuePcAction)
                shareIntent.component = ComponentName("com.microsoft.appmanager",
                                                      "com.microsoft.mmx.core.ui.WebPageShareActivity")
            // Only SEND intents carry text; the VIEW intent carries the URL as its data.
            if (action != openInAction) {
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        (if (action != continuePcAction && tabs.activeWebView.title.isNotEmpty())
                            tabs.activeWebView.title + " - " else "") + tabs.activeWebView.url)
            }
            startActivity(
                if (action != continuePcAction)
                    Intent.createChooser(shareIntent, null)
                else shareIntent
            )
        } catch (ae: ActivityNotFoundException) {
            // Reached when no app handles the chooser intent, or when the explicit component used
            // by continuePc is not installed.
            Toast.makeText(this, "Error: no app found that can handle requested action",
                           Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Receives callbacks from one PeregrineWebView; onTabAdded gives every tab its own instance,
     * and all of them act on the shared activity state.
     */
    inner class PeregrineViewManager : PeregrineWebView.Manager {

        override val activityRef: WeakReference<Activity>
            get() = WeakReference(this@MainActivity)
        override val voicesJson: String
            get() {
                return textToSpeechEngine.toString()
            }

        override fun getBlockType(url: String): String? {
            return hostBlocker.classify(url)
        }

        override fun onNavigate(url: String, foreground: Boolean, privateMode: Boolean) {
            tabs.addTab(TabView(WeakReference(this@MainActivity), url, privateMode), foreground)
        }

        override fun onLoadingChanged(loading: Boolean) {
            // Shows or hides the shared black overlay; onTabActivated passes true only when night
            // mode for websites is on at night and the page is still loading.
            blackSpace.visibility = if (loading) View.VISIBLE else View.GONE
        }

        override fun onCloseTab(tabId: Int) {
            // An unknown tab id is ignored.
            tabs.findTabById(tabId)?.let { tabs.removeTab(it) }
        }

        override fun onWhitelisted(domain: String) {
            hostBlocker.whitelistDomain(domain)
        }

        override fun onFocusRequested(tabId: Int) {
            tabs.findTabById(tabId)?.highlight()
        }

        /**
         * Updates the tab title on every load. History is recorded only for non-private views, and
         * the URL bar only for the visible view, so background tabs never overwrite it.
         */
        override fun onPageLoaded(peregrineView: PeregrineWebView, url: String, title: String) {
            // Set title
            tabs.findTabById(peregrineView.id)?.let { it.setTitle(title) }

            // Add to history
            if (!peregrineView.privateModeEnabled)
                hub.addEntry(BrowseStore.historyKey, url, title)

            if (peregrineView.isVisible) {
                BrowserUi.instance.updateTitleAndUrl(this@MainActivity, url, title)
            }

            // Refresh security indicator
            updateSecurityIndicator()
        }

        /**
         * Leaves fullscreen: decor children tagged as the fullscreen view get their system UI
         * flags cleared and are removed, and then the web view size and all hidden controls are
         * restored.
         */
        override fun onFullscreenChanged() {
            (0 until decorWindowView.childCount).filter {
                decorWindowView.getChildAt(it).tag === "WebFullscreenView"
            }.forEach {
                // Recover from fullscreen
                decorWindowView.getChildAt(it).systemUiVisibility = 0
                decorWindowView.removeViewAt(it)
            }

            // Puts the active view back to full size inside its container.
            tabs.activeWebView.layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            windowView.visibility = View.VISIBLE
            tabbar.visibility = View.VISIBLE
            actionBarLayout.visibility = View.VISIBLE
        }

        override fun onThemeChanged() {
            applyThemeColors()
        }

        override fun onZoomChanged() {
            // The zoom label exists only while the overflow menu is open; otherwise this does
            // nothing.
            menuPopup?.contentView?.findViewById<TextView>(R.id.zoomLevel)?.let {
                it.text = "${tabs.activeWebView.zoomLevel}%"
            }
        }

        /**
         * Treats console output as a command channel. The message is split on the first separator
         * it contains, checked in order: newline, " <- ", then "::". Trailing empty pieces are
         * dropped, so "textSize::120" gives [textSize, 120] and "Notification\ntitle:Hi\ntext:"
         * gives [Notification, title:Hi, text:]. It returns true when a command was consumed.
         */
        override fun handleConsoleMessage(peregrineView: PeregrineWebView, consoleMessage: ConsoleMessage): Boolean {
            val data = consoleMessage.message()
            val args = if (data.contains("\n")) {
                data.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()
            } else if (data.contains(" <- ")) {
                data.split(" <- ").dropLastWhile { it.isEmpty() }.toTypedArray()
            } else if (data.contains("::")) {
                data.split("::").dropLastWhile { it.isEmpty() }.toTypedArray()
            } else {
                arrayOf(data)
            }
            val sourceId = consoleMessage.sourceId()

            // Messages from the bundled settings page are settings commands and are always
            // consumed. The first block saves values and the second runs actions, so a toggle is
            // saved before the block lists reload and read it.
            if (sourceId.startsWith("https://browser.example/release/settings") && sourceId.endsWith(".html")) {
                when {
                    // Saving needs a key and a value; single-word messages skip straight to the
                    // action block.
                    args.size > 1 -> {
                        when {
                            "switchBoolean" == args[1] -> {
                                // args[0] names the setting and args[1] is the literal
                                // "switchBoolean". Autoplay and third-party cookie changes are
                                // pushed to every open tab at once, and private tabs never accept
                                // third-party cookies.
                                preferences.togglePreference(BrowserSettings.findEntry(args[0]))
                                if (args[0] == BrowserSettings.autoPlayMedia[0])
                                    tabs.forEachTab {
                                        it.webView.settings.mediaPlaybackRequiresUserGesture =
                                                !preferences.readBoolean(BrowserSettings.autoPlayMedia)
                                    }
                                else if (args[0] == BrowserSettings.thirdPartyCookies[0])
                                    tabs.forEachTab {
                                        it.webView.setAcceptThirdPartyCookies(!it.webView.privateModeEnabled &&
                                                preferences.readBoolean(BrowserSettings.thirdPartyCookies))
                                    }
                            }
                            // The text size value in args[1] must be an integer string; it is
                            // stored and applied as textZoom to all tabs.
                            BrowserSettings.textSize[0] == args[0] -> {
                                preferences.setPreference(args[0], args[1].toInt())
                                tabs.forEachTab {
                                    it.webView.settings.textZoom = args[1].toInt()
                                }
                            }
                            "updateHosts" != args[0] && "wipe" != args[0] -> preferences.setPreference(args[0], args[1])
                        }
                    }
                }

                when {
                    "updateHosts" == args[0] ||
                    BrowserSettings.safeBrowsingEnabled[0] == args[0] ||
                    BrowserSettings.adBlockEnabled[0] == args[0] -> hostBlocker.reload()
                    "wipe" == args[0] -> {
                        // args[1] chooses what to wipe; a name that matches no case is removed as
                        // a preference key instead.
                        when (args[1]) {
                            "cache" -> {
                                tabs.forEachTab {
                                    it.webView.clearCache(true)
                                }
                                // Besides each WebView's cache, this deletes the app cache
                                // directory and a "cache" folder in the data directory.
                                if (cacheDir != null && cacheDir.isDirectory)
                                    BrowserUi.instance.deleteDirectory(cacheDir)
                                if (dataDir != null && dataDir.isDirectory)
                                    BrowserUi.instance.deleteDirectory(File(dataDir, "cache"))
                            }
                            "cookies" -> {
                                CookieManager.getInstance().removeAllCookies(null)
                            }
                            "formdata" -> {
                                WebViewDatabase.getInstance(this@MainActivity).clearFormData()
                            }
                            "auth" -> {
                                WebViewDatabase.getInstance(this@MainActivity).clearHttpAuthUsernamePassword()
                            }
                            else -> preferences.removePreference(args[1])
                        }
                    }
                    "delete" == args[0] -> if (dataDir != null && dataDir.isDirectory) {
                        // Deletes one entry under app_webview only if its canonical path lies
                        // strictly inside that folder. For example "Local Storage" resolves to
                        // .../app_webview/Local Storage and is deleted, while "../shared_prefs"
                        // resolves outside the folder and is left alone.
                        val webviewData = File(dataDir, "app_webview")
                        val target = File(webviewData, args[1])
                        if (webviewData.isDirectory &&
                                target.canonicalPath.startsWith(webviewData.canonicalPath + File.separator))
                            BrowserUi.instance.deleteDirectory(target)
                    }
                    BrowserSettings.showControlsOnTop[0] == args[0] -> {
                        // Moves the controls between the top and the bottom of windowView, as
                        // onCreate does at startup.
                        ViewTinter.instance.reattachChildren(windowView)
                    }
                }
                return true
            }

            // A notification needs at least a title field; the "title:" and "text:" prefixes are
            // stripped. Id 0 is used every time, so a new notification replaces the previous one.
            if (args[0].startsWith("Notification") && args.size > 1) {
                val manager = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
                if (manager != null) {
                    val builder = Notification.Builder(this@MainActivity)
                            .setContentTitle(args[1].replace("title:", ""))
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setAutoCancel(true)
                            .setColor(0xff009688.toInt())

                    // A bare "text:" means the notification gets no body text.
                    if (args.size > 2 && args[2] != "text:")
                        builder.setContentText(args[2].replace("text:", ""))

                    manager.notify(0, builder.build())
                }
                return true
            } else if (args[0].startsWith("TTS") && args.size > 3) {
                Runnable {
                    textToSpeechEngine.tts?.let { engine ->
                        val locale = (if (args[2] == "lang:")
                            Locale.getDefault()
                        else args[2].replace("lang:", "")
                                .split("-").dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                                .let { Locale(it[0], it.getOrElse(1) { "" }) })
                        engine.language = locale
                        engine.voice = (
                                if (args[2] == "lang:" && args[3] == "voiceURI:")
                                    engine.defaultVoice
                                else textToSpeechEngine.voices.firstOrNull { voice ->
                                    voice.name == (
                                            if (args[2] != "lang:")
                                                args[2].replace("lang:", "") + "-language"
                                            else args[3].replace("voiceURI:", "")
                                    )
                                } ?: engine.voice)
                        val textToSpeak = args[1].replace("text:", "")
                        // QUEUE_ADD appends to speech already playing; the utterance id is derived
                        // from the text's hash.
                        engine.speak(textToSpeak, TextToSpeech.QUEUE_ADD, null, "PB-" + textToSpeak.hashCode())
                    }
                }.let { speechAction ->
                    if (textToSpeechEngine.tts == null)
                        // While the engine is not ready, the runnable is passed to loadVoices to
                        // run later; otherwise it runs at once.
                        textToSpeechEngine.loadVoices(WeakReference<Context>(this@MainActivity), speechAction)
                    else speechAction.run()
                }
                return true
            } else if (consoleMessage.message().startsWith("orientation:")) {
                when (consoleMessage.message().replace("orientation:", "").replace("-primary", "")) {
                    "portrait" -> peregrineView.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    "landscape" -> peregrineView.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    "portrait-secondary" -> peregrineView.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    "landscape-secondary" -> peregrineView.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    else -> peregrineView.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                }
                // The orientation is stored on the view and applied to the activity only if the
                // view is visible; onTabActivated applies it again when the user switches tabs.
                if (peregrineView.isVisible)
                    requestedOrientation = peregrineView.requestedOrientation
                return true
            } else if (args[0].startsWith("Share") && args.size > 3) {
                val share = Intent(Intent.ACTION_SEND)
                share.type = "text/plain"
                if (args[1] != "title:")
                    share.putExtra(Intent.EXTRA_TITLE, args[1].replace("title:", ""))
                share.putExtra(Intent.EXTRA_TEXT, args[2].replace("text:", "") +
                        (if (args[2] != "text:" && args[3] != "url:")
                            " - " else "") + args[3].replace("url:", ""))
                startActivity(Intent.createChooser(share, null))
                return true
            } else if ("search on page" == consoleMessage.message()) {
                // An empty but non-null search term puts the view into find-on-page mode, which
                // openSearchBar and loadUrlFromSearch test with hasSearchTermsSet.
                peregrineView.searchTerms = ""
                openSearchBar()
                return true
            }
            // False tells the caller that this message was not a command.
            return false
        }

    }

    /**
     * Reacts to tab collection changes, creation and switching; all UI that follows the active tab
     * is refreshed here.
     */
    inner class TabListener : TabManager.TabListener {

        override fun onTabsChanged() {
            // Closing the last tab ends the activity.
            if (tabs.isEmpty()) {
                finish()
            }
        }

        /**
         * Wires a new tab. The manager is set before loadContent, so callbacks from the first load
         * already reach this activity.
         */
        override fun onTabAdded(tab: TabView) {
            tab.webView.manager = PeregrineViewManager()
            // A file name that cannot be parsed falls back to the full URL as the dialog title.
            tab.webView.setDownloadListener { url, _, _, mimeType, size ->
                var title = try {
                    UrlUtils.getFileName(url)
                } catch (ignore: MalformedURLException) {
                    url
                }
                // Long names keep the first 8 and last 14 characters around "...": a 30-character
                // name becomes 8 + 3 + 14 = 25 characters.
                if (title.length > 25)
                    title = title.substring(0, 8) + "..." + title.substring(title.length - 14)
                // PDFs are offered for viewing in the online document viewer, unless the URL
                // already points to that viewer. Without the download provider the viewer opens
                // directly; otherwise the user picks between download and view.
                if (!url.contains("docs.google.com/gview") && mimeType == "application/pdf") {
                    // No download manager available?
                    if (!isPackageInstalled("com.android.providers.downloads")) {
                        // Load into Google Doc viewer
                        tabs.activeWebView.loadContent("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url))
                    } else {
                        // Propose to download file or load in Peregrine

                        // Ask user
                        BrowserUi.instance.createDialogBuilder(this@MainActivity)
                            .setTitle("$title${if (size > 0) " (" + Formatter.formatFileSize(this@MainActivity, size) + ")" else ""}")
                            .setItems(arrayOf(getString(R.string.download), getString(R.string.view)
                            )) { _, which ->
                                if (which == 0) {
                                    // Start download
                                    startDownload(url, mimeType)
                                } else {
                                    // Load into Google Doc viewer
                                    tabs.activeWebView.loadContent("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url))
                                }
                            }.create().show()
                    }
                } else {
                    // Show download prompt
                    val builder = BrowserUi.instance.createDialogBuilder(this@MainActivity)
                            .setTitle(getString(R.string.downloadFile, title))
                    val msgBuilder = StringBuilder()
                    if (size > 0)
                        msgBuilder.append(getString(R.string.size, Formatter.formatFileSize(this@MainActivity, size)) + "\n")
                    builder.setMessage(msgBuilder.apply {
                            val type = if (!mimeType.isNullOrEmpty()) mimeType else
                                UrlUtils.getMimeType(tab.webView.context, url)
                            if (!type.isNullOrEmpty() && type != "*/*")
                                append(getString(R.string.type, type) + "\n")

                            hostBlocker.classify(url)?.let {
                                append("\n" + getString(
                                        R.string.unsafe,
                                        getString(if (it == BlockLists.safeBrowsingType)
                                            R.string.safeBrowsing
                                        else R.string.AdBlock)))
                            }
                        })
                        .setPositiveButton(getString(R.string.yes).uppercase(Locale.getDefault())) { _, _ ->
                            startDownload(url, mimeType)
                        }.setNegativeButton(getString(R.string.no).uppercase(Locale.getDefault()), null)
                        .create().show()
                }
            }
            // Long press on links and images offers a menu. Inline HTML data URLs return false, so
            // default handling applies. Any other hit that has an extra returns true, even when no
            // menu is shown.
            tab.webView.setOnLongClickListener {
                val result = tab.webView.hitTestResult
                result.extra?.let { extra ->
                    if (extra.startsWith("data:text/html;"))
                        return@setOnLongClickListener false
                    val isImage = result.type == WebView.HitTestResult.IMAGE_TYPE ||
                            result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                    if (isImage || result.type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {

                        // Null entries are filtered out, so the click handler matches on the label
                        // text rather than on the index.
                        val options = arrayOf(
                                if (!extra.startsWith("data:") && isImage) getString(R.string.download) else null,
                                getString(R.string.open),
                                getString(R.string.openInNewTab),
                                if (!extra.startsWith("data:")) getString(R.string.copy) else null
                        ).filterNotNull().toTypedArray()

                        BrowserUi.instance.createDialogBuilder(this@MainActivity).setTitle(extra).setItems(options) { dlg, which ->
                            dlg.dismiss()
                            when (options[which]) {
                                getString(R.string.download) -> startDownload(extra, UrlUtils.getMimeType(tab.webView.context, extra))
                                getString(R.string.open) -> {
                                    tabs.activeWebView.loadUrl(extra)
                                }
                                getString(R.string.openInNewTab) -> {
                                    // The new tab inherits private mode from the active tab and
                                    // comes to the foreground only for images.
                                    tabs.addTab(TabView(WeakReference(this@MainActivity), extra, tabs.activeWebView.privateModeEnabled),
                                            isImage)
                                }
                                getString(R.string.copy) -> {
                                    // The raw link or image URL goes to the clipboard as plain
                                    // text.
                                    getSystemService(CLIPBOARD_SERVICE)?.let { obj ->
                                        val clipboard: ClipboardManager? = obj as? ClipboardManager
                                        clipboard?.let {
                                            val clip = ClipData.newPlainText("label", extra)
                                            it.setPrimaryClip(clip)
                                        }
                                    }
                                }
                            }
                        }.create().show()
                    }
                    return@setOnLongClickListener true
                }
                return@setOnLongClickListener false
            }

            // Set cache path
            tab.webView.settings.setAppCachePath(cacheDir.path)
            // loadWhenReady is used once; a tab without a pending URL opens the bundled start
            // page, and the field is cleared so later calls cannot reload it.
            tab.webView.loadContent(
                    tab.webView.loadWhenReady ?:
                    "https://browser.example/release/index.html")
            tab.webView.loadWhenReady = null

            // Add to view stack
            webContainer.addView(tab.webView, 0)

            applyThemeColors()
        }

        /**
         * Refreshes everything tied to the active tab: loading overlay, progress, home and more
         * icons, title bar, security icon, colors and orientation.
         */
        override fun onTabActivated() {
            tabs.activeWebView.manager?.onLoadingChanged(preferences.isNightTime() && preferences.readBoolean(BrowserSettings.nightModeOnWebsites) &&
                    tabs.activeWebView.isLoading)

            // Refresh progress
            BrowserUi.instance.updateProgress(this@MainActivity, if (tabs.activeWebView.isLoading) tabs.activeWebView.progress else null)

            // Change home/more buttons
            homeBtn.setImageResource(
                    if (tabs.activeWebView.hasSearchTerms() && tabs.activeWebView.searchTerms?.isNotEmpty() == true)
                        R.drawable.ic_arrow_back else if (tabs.activeWebView.url == "https://browser.example/release/index.html")
                            R.drawable.ic_hub else R.drawable.ic_home)
            moreBtn.setImageResource(
                    if (tabs.activeWebView.hasSearchTerms() && tabs.activeWebView.searchTerms?.isNotEmpty() == true)
                        R.drawable.ic_arrow_forward else R.drawable.ic_more_vert)

            // Change title and URL
            if (tabs.activeWebView.hasSearchTerms())
                BrowserUi.instance.updateTitleAndUrl(this@MainActivity, getString(R.string.searchOnPage), tabs.activeWebView.searchTerms)
            else BrowserUi.instance.updateTitleAndUrl(this@MainActivity, tabs.activeWebView.url, tabs.activeWebView.title)

            // Adjust theme
            updateSecurityIndicator()
            applyThemeColors()

            // Each tab keeps its own orientation request, which becomes the activity's when that
            // tab is shown.
            requestedOrientation = tabs.activeWebView.requestedOrientation
        }

    }

    /**
     * Shows or hides the keyboard for the view; a null manager is returned when the service is
     * missing.
     */
    private fun setSoftInputVisible(view: View, show: Boolean): InputMethodManager? {
        val inputManager = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        inputManager?.let {
            if (show) it.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            else it.hideSoftInputFromWindow(view.windowToken, 0)
        }

        return inputManager
    }

    fun isPackageInstalled(packageName: String): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Has three gates: the system download provider must exist, storage permission must be held,
     * and then the request is queued. Without permission a retry callback is stored on the active
     * view and the permission is asked for; onRequestPermissionsResult runs it when the answer
     * comes.
     */
    fun startDownload(url: String, mimeType: String) {
        if (!isPackageInstalled("com.android.providers.downloads")) {
            BrowserUi.instance.createDialogBuilder(this).setTitle("Couldn't download file")
                    .setMessage("Android's download manager is not available/not installed")
                    .setPositiveButton(getString(android.R.string.ok), null).create().show()
            return
        }
        if (!PermissionUtils.instance.hasPermissions(this, PermissionUtils.instance.storagePermissions)) {
            // Retry once the storage permissions are granted
            tabs.activeWebView.webPermissionCallback = object : PermissionUtils.PermissionCallback {
                override fun getPermissions(): Array<String> =
                    PermissionUtils.instance.storagePermissions

                override fun onGranted() {
                    startDownload(url, mimeType)
                }

                override fun onDenied() {}
            }
            requestPermissionsIfNeeded(PermissionUtils.instance.storagePermissions)
            return
        }
        try {
            (getSystemService(DOWNLOAD_SERVICE) as? DownloadManager)?.let { manager ->
                val request = DownloadManager.Request(Uri.parse(url))
                request.allowScanningByMediaScanner()
                // Cookie and User-Agent headers follow the page's session; if adding them throws
                // IllegalArgumentException, the download goes on without them.
                try {
                    if (mimeType.isNotEmpty() && mimeType != "*/*")
                        request.setMimeType(mimeType)
                    request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
                    request.addRequestHeader("User-Agent", tabs.activeWebView.settings.userAgentString)
                } catch (ignore: IllegalArgumentException) {}
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Peregrine/" +
                        UrlUtils.getFileName(url))
                request.setTitle(UrlUtils.getFileName(url))
                request.setVisibleInDownloadsUi(true)
                manager.enqueue(request)
                // The download is added to the hub with an empty title, after the request is
                // queued.
                hub.addEntry(BrowseStore.downloadsKey, url, "")
            }
        } catch (e: IllegalStateException) {
            // IllegalStateException from the request, such as an unavailable external storage
            // destination, shows the storage dialog; argument and URL errors are dropped silently.
            BrowserUi.instance.createDialogBuilder(this).setTitle("Couldn't download file")
                    .setMessage("SD card not found")
                    .setPositiveButton(getString(android.R.string.ok), null).create().show()
        } catch (ignore: IllegalArgumentException) {
        } catch (ignore: MalformedURLException) {
        }
    }

    /**
     * Submits the search bar text. In find-on-page mode it becomes the search term and the buttons
     * switch to match arrows; otherwise the text is loaded as content.
     */
    fun loadUrlFromSearch(url: String) {
        if (tabs.activeWebView.hasSearchTermsSet()) {
            tabs.activeWebView.searchTerms = url
            homeBtn.setImageResource(R.drawable.ic_arrow_back)
            moreBtn.setImageResource(R.drawable.ic_arrow_forward)
        } else {
            tabs.activeWebView.loadContent(url)
        }
        // The bar is hidden before applyThemeColors, because that method does nothing while the
        // bar is visible.
        searchBarLayout.visibility = View.GONE
        applyThemeColors()
        setSoftInputVisible(et, false)
    }

    /**
     * Paints the tab bar and action bar with c and tints their children light or dark by its
     * brightness. The search box and title texts follow night mode rather than c, and every tab is
     * themed through TabThemeApplier.
     */
    private fun fixTheme(c: Int) {
        tabbar.setBackgroundColor(c)
        ViewTinter.instance.forEachChild(tabbar) { ViewTinter.instance.tintView(it, ColorUtils.instance.isDark(c)) }

        actionBarLayout.setBackgroundColor(c)
        ViewTinter.instance.forEachChild(actionBarLayout) { ViewTinter.instance.tintView(it, ColorUtils.instance.isDark(c)) }

        // The old filter is cleared before the night or day box color is applied.
        findViewById<LinearLayout>(R.id.searchBox).background.clearColorFilter()
        findViewById<LinearLayout>(R.id.searchBox).background.setColorFilter(
                if (preferences.isNightTime()) 0xff424242.toInt() else Color.WHITE,
                PorterDuff.Mode.SRC_IN)

        findViewById<TextView>(R.id.titleView).setTextColor(if (preferences.isNightTime()) Color.WHITE else Color.BLACK)
        findViewById<TextView>(R.id.urlView).setTextColor(if (preferences.isNightTime()) Color.WHITE else Color.BLACK)

        tabs.forEachTab(TabThemeApplier(c))
    }

    /**
     * From API 23 the light-status-bar flag is cleared for dark colors, for light icons, and set
     * for light colors, for dark icons; the bar color itself is a darker c on every version.
     */
    private fun applyStatusBarTheme(c: Int) {
        if (Build.VERSION.SDK_INT >= 23) {
            window.decorView.systemUiVisibility = if (ColorUtils.instance.isDark(c))
                window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            else window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        window.statusBarColor = ColorUtils.instance.darken(c)
    }

    /**
     * Like applyStatusBarTheme, but for the navigation bar, whose light flag exists only from API
     * 26.
     */
    private fun applyNavigationBarTheme(c: Int) {
        if (Build.VERSION.SDK_INT >= 26) {
            if (ColorUtils.instance.isDark(c))
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            else
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        window.navigationBarColor = ColorUtils.instance.darken(c)
    }

    private fun updateSecurityIndicator() {
        securityIndicator.setImageResource(if (tabs.activeWebView.isSecurePage)
            R.drawable.ic_secure else R.drawable.ic_not_secure)
    }

    /**
     * Gives the bars and the hub background the hub's neutral colors, shows the hub, and opens the
     * bookmarks section.
     */
    private fun showHubScreen() {
        applyStatusBarTheme(if (preferences.isNightTime()) 0xff212121.toInt() else 0xfff5f5f5.toInt())
        applyNavigationBarTheme(if (preferences.isNightTime()) 0xff212121.toInt() else 0xfff5f5f5.toInt())
        hubView.setBackgroundColor(if (preferences.isNightTime()) 0xff212121.toInt() else 0xfff5f5f5.toInt())
        hubView.visibility = View.VISIBLE
        showHubSection(BrowseStore.bookmarksKey)
    }

    /**
     * Shows one hub section; any key that is neither bookmarks nor downloads selects history.
     * Selecting a section that is already underlined and filled only scrolls it back to the top.
     */
    fun showHubSection(type: String) {
        val button = findViewById<ImageView>(when (type) {
            BrowseStore.bookmarksKey -> R.id.bookmarks
            BrowseStore.downloadsKey -> R.id.downloads
            else -> R.id.history
        })
        if (button.background != null && hubView.findViewById<LinearLayout>(R.id.hubItems).childCount > 0) {
            // Section already shown, scroll back to the top
            (hubView.getChildAt(1) as? ScrollView)?.smoothScrollTo(0, 0)
        } else {
            // Every header button is reset first, so only the chosen one keeps the accent tint and
            // underline.
            ViewTinter.instance.forEachChild(hubView.getChildAt(0) as ViewGroup) {
                it.setBackgroundResource(0)
                ViewTinter.instance.tintView(it, preferences.isNightTime())
            }
            button.clearColorFilter()
            button.setColorFilter(0xff009688.toInt(), PorterDuff.Mode.SRC_ATOP)
            button.imageAlpha = 255
            button.setBackgroundResource(R.drawable.underlined)
            // Loads entries from offset 0. A click reuses the active tab if it shows the start
            // page; otherwise it opens a new tab that keeps private mode, or normal mode when
            // there are no tabs. The hub is then closed through its close button.
            hub.loadEntries(hubView.findViewById(R.id.hubItems), type, 0) { entryUrl ->
                if (!tabs.isEmpty() && tabs.activeWebView.url == "https://browser.example/release/index.html") {
                    tabs.activeWebView.loadContent(entryUrl)
                } else {
                    tabs.addTab(TabView(WeakReference(this), entryUrl,
                            !tabs.isEmpty() && tabs.activeWebView.privateModeEnabled), true)
                }
                hubView.findViewById<ImageView>(R.id.closeHub).callOnClick()
            }
        }
    }

    /**
     * Recolors the bars for the active tab, but never while the search bar or hub is open, since
     * they set their own colors. Controls use the page theme color only when that option is on and
     * it is day; at night they are dark, otherwise the accent color.
     */
    fun applyThemeColors() {
        if (searchBarLayout.visibility == View.VISIBLE || hubView.visibility == View.VISIBLE)
            return

        val themeColor = if (preferences.readBoolean(BrowserSettings.changeControlColour) && !preferences.isNightTime()) {
            tabs.activeWebView.themeColor
        } else if (preferences.isNightTime()) 0xff212121.toInt()
        else 0xff009688.toInt()
        fixTheme(themeColor)
        applyNavigationBarTheme(themeColor)
        // With controls at the bottom during the day, the status bar takes the page's own theme
        // color even when the controls show the accent color.
        applyStatusBarTheme(if (preferences.readBoolean(BrowserSettings.showControlsOnTop) || preferences.isNightTime())
            themeColor else tabs.activeWebView.themeColor)
    }

    /**
     * Opens the search overlay with neutral bar colors, a cleared suggestion list, and a keyboard
     * focused on a selected field, so typing replaces any existing text.
     */
    fun openSearchBar() {
        suggestions.removeAllViews()

        // Adjust theme
        applyStatusBarTheme(if (preferences.isNightTime()) 0xff212121.toInt() else 0xfff5f5f5.toInt())
        applyNavigationBarTheme(Color.BLACK)
        (et.parent as View).setBackgroundColor(if (preferences.isNightTime()) 0xff303030.toInt() else 0xfffafafa.toInt())
        et.setBackgroundColor(if (preferences.isNightTime()) 0xff212121.toInt() else 0xfff5f5f5.toInt())
        ViewTinter.instance.tintView(et, preferences.isNightTime())
        et.setHint(if (tabs.activeWebView.hasSearchTermsSet()) R.string.searchOnPage
        else R.string.searchOrEnterWebaddress)

        // Populate content
        val url = tabs.activeWebView.url
        // The field starts empty in find mode and for a null URL, bundled pages or data URLs;
        // otherwise it shows the current URL.
        et.setText(if (tabs.activeWebView.hasSearchTermsSet() || url == null || url.startsWith("https://browser.example/release/") || url.startsWith("data:")) "" else url)
        searchBarLayout.visibility = View.VISIBLE
        et.requestFocus()
        et.selectAll()
        setSoftInputVisible(et, true)
    }

    /**
     * Ignores the request code. It finds each tab whose pending callback asked for exactly these
     * permissions, in the same order, and calls granted or denied by checking the permissions
     * again rather than reading grantResults. The callback is then removed, so it runs once.
     */
    @TargetApi(23)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        tabs.forEachTab {
            it.webView.webPermissionCallback?.let { permCallback ->
                if (permissions.contentEquals(permCallback.permissions)) {
                    if (PermissionUtils.instance.hasPermissions(this@MainActivity, permCallback.permissions))
                        permCallback.onGranted()
                    else permCallback.onDenied()
                    it.webView.webPermissionCallback = null
                }
            }

        }
    }

    /**
     * Returns a file chooser result of any request code to the active view: one Uri on success, or
     * null when the intent had no data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (resultCode == Activity.RESULT_OK) {
            tabs.activeWebView.webFilePathCallback?.onReceiveValue(intent?.dataString?.let {
                arrayOf(Uri.parse(it))
            })
            tabs.activeWebView.webFilePathCallback = null
        } else {
            // A cancelled chooser answers null, so the page's file input can open the chooser again.
            tabs.activeWebView.webFilePathCallback?.onReceiveValue(null)
            tabs.activeWebView.webFilePathCallback = null
        }
    }

    /**
     * Builds the overflow popup from a layout that already contains icon buttons, then appends
     * text rows. Page actions are disabled on data URLs and bundled pages.
     */
    private fun showOverflowMenuView() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        val v = inflater?.inflate(R.layout.menu, null) as ScrollView
        menuPopup = PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        val menu = v.findViewById<LinearLayout>(R.id.menu)

        val url = tabs.activeWebView.url
        val isNotWebpage = url.startsWith("data:") || url.startsWith("https://browser.example/release/")

        // Inflate menu items
        menu.addView(createMenuItem(arrayOf(R.drawable.ic_hub, R.string.hub), false) {
            showHubScreen()
        })
        // Asks where to add the page, then asks for a title prefilled with the page title. A blank
        // title falls back to the URL's file name, or to the URL itself if that name is empty or
        // the URL cannot be parsed.
        menu.addView(createMenuItem(arrayOf(R.drawable.ic_add, R.string.addTo), isNotWebpage) { tabHolder ->
            BrowserUi.instance.createDialogBuilder(this)
                .setTitle(R.string.addTo)
                .setItems(arrayOf(getString(R.string.bookmarks), getString(R.string.start))
                ) { _, which ->
                    val titleInput = EditText(this)
                    ViewTinter.instance.tintView(titleInput, preferences.isNightTime())
                    // In day mode the tapped row is tinted with the accent color.
                    if (!preferences.isNightTime()) {
                        tabHolder.background?.clearColorFilter()
                        tabHolder.background?.setColorFilter(0xff009688.toInt(), PorterDuff.Mode.SRC_ATOP)
                    }

                    titleInput.setSingleLine()
                    titleInput.setText(tabs.activeWebView.title)

                    BrowserUi.instance.createDialogBuilder(this).setTitle(R.string.title)
                        .setView(titleInput)
                        .setPositiveButton(applicationContext.getString(android.R.string.ok)) {
                                                                                                  _, _ ->
                            // Add to storage
                            val pageUrl = tabs.activeWebView.url
                            var title = titleInput.text.toString()
                            try {
                                if (title.isEmpty())
                                    title = UrlUtils.getFileName(pageUrl).ifEmpty { pageUrl }
                            } catch (ignore: MalformedURLException) {}
                            if (which == 0)
                                hub.addEntry(BrowseStore.bookmarksKey, pageUrl, title)
                            else {
                                // For the start page, each icon URL is quoted and the list is
                                // printed by toString: icons a and b become ["a", "b"], which is
                                // URL-encoded into the query along with the page URL and title.
                                tabs.activeWebView.collectIconUrls { icons ->
                                    // Add to the start page together with the page's icons
                                    tabs.activeWebView.loadContent("https://browser.example/release/add-website2.html?url=${Uri.encode(pageUrl)}&title=${Uri.encode(title)}&icons=${Uri.encode(icons.map {
                                        "\"" + it + "\"" }.toString())}")
                                }
                            }
                        }.setNegativeButton(applicationContext.getString(android.R.string.cancel), null)
                        .create().show()
                }.create().show()
        })
        menu.addView(createMenuItem(arrayOf(R.drawable.ic_open_in_new, R.string.openIn), isNotWebpage) {
            performShareAction(openInAction)
        })
        // Disabled on non-web pages and when the package that continuePc targets is not installed.
        menu.addView(createMenuItem(arrayOf(R.drawable.ic_phonelink, R.string.continueOnPC),
                isNotWebpage || !isPackageInstalled("com.microsoft.appmanager")) {
            performShareAction(continuePcAction)
        })
        // The row shows the mode the tap switches to, not the current mode.
        menu.addView(createMenuItem(if (tabs.activeWebView.desktopModeEnabled)
            arrayOf(R.drawable.ic_smartphone, R.string.mobileMode) else arrayOf(
                R.drawable.ic_desktop,
                R.string.desktopMode
            ), false) { tabs.activeWebView.desktopModeEnabled = !tabs.activeWebView.desktopModeEnabled })
        menu.addView(createMenuItem(arrayOf(R.drawable.ic_translate, R.string.translate), false) {
            tabs.activeWebView.toggleTranslate()
        })
        menu.addView(createMenuItem(arrayOf(R.drawable.ic_print, R.string.print), false) {
            // The print job is named after the URL's file name, or after the URL if that name is
            // empty or unparsable.
            val jobName = try { UrlUtils.getFileName(tabs.activeWebView.url).ifEmpty { tabs.activeWebView.url } } catch (ignore: MalformedURLException) { tabs.activeWebView.url }

            try {
                (getSystemService(PRINT_SERVICE) as? PrintManager)?.print(jobName,
                        tabs.activeWebView.createPrintDocumentAdapter(jobName),
                        PrintAttributes.Builder().build())
            } catch (ignore: IllegalArgumentException) {
                // An IllegalArgumentException from printing is reported with a toast.
                Toast.makeText(this, "Error: could not print this page", Toast.LENGTH_LONG).show()
            }
        })
        // Builds a three-tab page in HTML: the console log, the page's HTML, and a spinner that
        // the fetched source later replaces. Disabled on data URLs.
        menu.addView(createMenuItem(arrayOf(R.drawable.ic_developer_mode, R.string.devTools),
                tabs.activeWebView.url.startsWith("data:")) {
            val tabUrl = tabs.activeWebView.url
            tabs.activeWebView.fetchPageHtml { html ->
                var tabsHeader = ""
                // Header link i points to panel fixed-tab-(i+1), and only the first tab starts
                // active.
                arrayOf(getString(R.string.console), "elements", getString(R.string.sourceCode)).forEachIndexed { i, it ->
                    tabsHeader += "<a href=\"#fixed-tab-${i + 1}\" class=\"mdl-layout__tab${if (i == 0) " is-active" else ""}\">$it</a>"
                }
                var content = ""
                // Panels pair with header links by position; only the console panel gets inner
                // padding.
                arrayOf(tabs.activeWebView.console.toString(), "<pre style='overflow-x:auto;margin:0;'><code data-language='html'>$html</code></pre>", "<div class=\"mdl-spinner mdl-js-spinner is-active\"></div>")
                        .forEachIndexed { i, it ->
                    content += "<section class=\"mdl-layout__tab-panel${if (i == 0) " is-active" else ""}\" id=\"fixed-tab-${i + 1}\"><div class=\"page-content\" style=\"padding:${if (i == 0) "24px 24px 0 24px" else "0"};\">$it</div></section>"
                }
                val src = "<!DOCTYPE html><html><head>  <meta charset=\"UTF-8\">" +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1.0, user-scalable=no\">" +
                        "  <link rel=\"stylesheet\" href=\"https://fonts.googleapis.com/icon?family=Material+Icons\">" +
                        "  <link rel=\"stylesheet\" href=\"https://code.getmdl.io/1.3.0/material.teal-blue.min.css\">" +
                        "  <link rel=\"stylesheet\" href=\"https://browser.example/rainbow.css\">" +
                        "  <script defer src=\"https://code.getmdl.io/1.3.0/material.min.js\"></script>" +
                        "  <script src=\"https://browser.example/rainbow.min.js\"></script>" +
                        "  <style>" +
                        "    .mdl-layout__header{min-height:48px;}" +
                        "    .mdl-layout.is-upgraded .mdl-layout__tab.is-active::after{background-color:#FFFFFF;}" +
                        "    .item{background-color:#${if (preferences.isNightTime()) "212121" else "EEEEEE"};padding:4px 8px;border-radius:2px;margin:8px 0;display:block;word-wrap:break-word;}" +
                        "    pre{width:100vw;height:calc(100vh - 48px);overflow:auto;padding:2px;}" +
                        "    code{width:auto;height:auto;overflow:hidden !important;}" +
                        "  </style>" +
                        "  <title>${getString(R.string.devTools)}</title>" +
                        "</head><body><div class=\"mdl-layout mdl-js-layout mdl-layout--fixed-header mdl-layout--fixed-tabs\">" +
                        "  <header class=\"mdl-layout__header\"><div class=\"mdl-layout__tab-bar mdl-js-ripple-effect\">$tabsHeader</div></header>" +
                        "  <main class=\"mdl-layout__content\">$content</main>" +
                        "</div></body></html>"

                // The page opens as a new foreground tab that keeps the current private mode.
                tabs.addTab(TabView(WeakReference(this), src, tabs.activeWebView.privateModeEnabled), true)
                // The new tab is now active, so this is the tools tab's id. Finding it again by id
                // lets the source reach it even after a tab switch, and drops the result if the
                // tab was closed.
                val activeTabID = tabs.activeWebView.id
                // The fetch runs on the shared thread pool for the original page URL, which was
                // captured before the new tab opened.
                FetchTask("source code") { result ->
                    tabs.findTabById(activeTabID)?.webView?.highlightCode(result as String)
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tabUrl)
            }
        })

        // Long press on back or forward closes the menu and shows the history list; its result
        // decides whether the press is consumed.
        menu.findViewById<ImageView>(R.id.share).isEnabled = !isNotWebpage
        menu.findViewById<View>(R.id.forward).isEnabled = tabs.activeWebView.canGoForward()
        menu.findViewById<View>(R.id.forward).setOnLongClickListener {
            menuPopup?.dismiss()
            showBackForwardList()
        }
        menu.findViewById<View>(R.id.back).isEnabled = tabs.activeWebView.canGoBack()
        menu.findViewById<View>(R.id.back).setOnLongClickListener {
            menuPopup?.dismiss()
            showBackForwardList()
        }
        // Every direct child is tinted, and each icon button gets one click handler that
        // dispatches by id. The zoom buttons leave the menu open, so onZoomChanged can update its
        // label.
        ViewTinter.instance.forEachChild(menu) {
            ViewTinter.instance.tintView(it, preferences.isNightTime())

            (it as? ImageView)?.setOnClickListener { img ->
                if (img.id != R.id.zoom_in && img.id != R.id.zoom_out)
                    menuPopup?.dismiss()

                when (img.id) {
                    R.id.back -> tabs.activeWebView.goBack()
                    R.id.forward -> tabs.activeWebView.goForward()
                    R.id.zoom_out -> tabs.activeWebView.zoomOut()
                    // The bars are hidden before the view enters fullscreen; onFullscreenChanged
                    // and onBackPressed show them again.
                    R.id.fullscreen -> {
                        tabbar.visibility = View.GONE
                        actionBarLayout.visibility = View.GONE
                        tabs.activeWebView.setFullscreenMode(true)
                    }
                    R.id.refresh -> tabs.activeWebView.reload()
                    R.id.search -> {
                        tabs.activeWebView.searchTerms = ""
                        openSearchBar()
                    }
                    // Settings replace the start page in place; from any other page they open in a
                    // new tab.
                    R.id.settings -> {
                        if (tabs.activeWebView.url.startsWith("https://browser.example/release/index.html"))
                            tabs.activeWebView.loadUrl("https://browser.example/release/settings.html")
                        else tabs.addTab(TabView(WeakReference(this),"https://browser.example/release/settings.html", false), true)
                    }
                    R.id.share -> performShareAction(shareAction)
                    R.id.zoom_in -> tabs.activeWebView.zoomIn()
                }
            }
        }
        menu.findViewById<TextView>(R.id.zoomLevel).text = "${tabs.activeWebView.zoomLevel}%"

        menuPopup?.setBackgroundDrawable(ColorDrawable(if (preferences.isNightTime()) 0xff424242.toInt() else Color.WHITE))
        menuPopup?.elevation = resources.getDimensionPixelSize(R.dimen.popupMenuElevation).toFloat()
        // The negative y offset lifts the popup by its own height, assuming every child is
        // defaultSize tall. For example, 10 children at 48 px with 8 px top and bottom padding
        // give -496 px.
        menuPopup?.showAsDropDown(moreBtn, 0, -1 * resources.getDimensionPixelSize(R.dimen.defaultSize) * menu.childCount - menu.paddingBottom - menu.paddingTop)
        // Resetting menuPopup lets the next more-button tap open the menu again.
        menuPopup?.setOnDismissListener {
            moreBtn.setImageResource(R.drawable.ic_more_vert)
            menuPopup = null
        }

        // Adjust more button's icon
        moreBtn.setImageResource(R.drawable.ic_close)
    }

    /**
     * Returns false when there is no history, so the long press falls back to default handling. It
     * lists at most 10 entries back and 10 forward, skipping missing or untitled ones, and marks
     * the current entry with "> ".
     */
    private fun showBackForwardList(): Boolean {
        if (!tabs.activeWebView.canGoBack() && !tabs.activeWebView.canGoForward())
            return false

        val webHist = tabs.activeWebView.copyBackForwardList()

        // Calculate items
        val indexes = (-10..10).filterNot { webHist.getItemAtIndex(webHist.currentIndex + it)?.title.isNullOrEmpty() }

        // Show dialog
        BrowserUi.instance.createDialogBuilder(this).setItems(indexes.map {
            "${if (it == 0) "> " else ""}" + webHist.getItemAtIndex(webHist.currentIndex + it).title
        }.toTypedArray()) { _, which ->
            tabs.activeWebView.goBackOrForward(indexes[which])
        }.create().show()
        return true
    }

    /**
     * Back closes the first thing that is open, in this order: hub, search bar, fullscreen, find
     * mode, hidden bars, page history, the tab itself, and finally the activity.
     */
    override fun onBackPressed() {
        if (hubView.visibility == View.VISIBLE) {
            hubView.findViewById<ImageView>(R.id.closeHub).callOnClick()
            return
        }
        if (searchBarLayout.visibility == View.VISIBLE) {
            // Closing the bar also leaves a find mode that was started without a search term.
            if (tabs.activeWebView.hasSearchTermsSet())
                tabs.activeWebView.searchTerms = null
            searchBarLayout.visibility = View.GONE
            applyThemeColors()
            setSoftInputVisible(et, false)
            return
        }
        if (tabs.activeWebView.isFullscreen) {
            tabs.activeWebView.setFullscreenMode(false)
            return
        }
        if (tabs.activeWebView.hasSearchTerms() && !tabs.activeWebView.searchTerms.isNullOrEmpty()) {
            // Leave search on page
            tabs.activeWebView.searchTerms = null
            homeBtn.setImageResource(if ("https://browser.example/release/index.html" == tabs.activeWebView.url)
                R.drawable.ic_hub else R.drawable.ic_home)
            moreBtn.setImageResource(R.drawable.ic_more_vert)
            BrowserUi.instance.updateTitleAndUrl(this, tabs.activeWebView.url, tabs.activeWebView.title)
            return
        }
        if (actionBarLayout.visibility == View.GONE && tabbar.visibility == View.GONE) {
            actionBarLayout.visibility = View.VISIBLE
            tabbar.visibility = View.VISIBLE
            return
        }
        if (tabs.activeWebView.canGoBack()) {
            tabs.activeWebView.goBack()
            return
        }
        if (!tabs.isEmpty()) {
            // Removing the last tab makes onTabsChanged finish the activity.
            tabs.removeTab(tabs.activeTab)
            return
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters here: the layout must be set before any lazy view is read, and saved tabs
        // are restored before the intent, so a tab opened by the intent lands on top of them.
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        if (preferences.readBoolean(BrowserSettings.showControlsOnTop))
            ViewTinter.instance.reattachChildren(windowView)

        // Settings entries are arrays whose first element is the preference key.
        preferences.setPreference(BrowserSettings.lastApiVersion[0] as String, 1)

        if (preferences.readBoolean(BrowserSettings.rememberTabs))
            tabs.restoreTabs(preferences, WeakReference<Context>(this))

        handleIntent(intent)
        // Make sure at least one tab is open
        if (tabs.isEmpty())
            // A blank tab guarantees that tabs.activeWebView exists for every handler wired below.
            tabs.addTab(TabView(WeakReference(this), null, false), true)

        val nw = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager
        // The cache is cleared at startup only when the option is on and a network connection is
        // active.
        nw?.activeNetworkInfo?.let {
            if (it.isConnected && preferences.readBoolean(BrowserSettings.cleanCacheOnStart))
                tabs.activeWebView.clearCache(true)
        }

        // In find mode this steps to the previous match; on the start page it opens the hub;
        // anywhere else it loads the start page.
        homeBtn.setOnClickListener {
            if (tabs.activeWebView.hasSearchTerms()) {
                tabs.activeWebView.findNext(false)
            } else if (tabs.activeWebView.url == "https://browser.example/release/index.html") {
                showHubScreen()
            } else {
                tabs.activeWebView.loadContent("https://browser.example/release/index.html")
            }
        }
        securityIndicator.setOnClickListener {
            val url = tabs.activeWebView.url
            // An http page is reloaded over https; otherwise certificate details are shown, if the
            // page has a certificate.
            if (url.startsWith("http://")) {
                tabs.activeWebView.loadContent(url.replace("http://", "https://"))
            } else {
                // Show details
                val cert = tabs.activeWebView.getCertificate()
                if (cert != null) {
                    val error = tabs.activeWebView.sslErrorMessage
                    // The connection is reported as encrypted only when no SSL error message is
                    // set, and any error text is included above the issuer and validity dates.
                    BrowserUi.instance.createDialogBuilder(this).setTitle("Security information")
                            .setMessage(Html.fromHtml("The connection to the server of this website is " +
                                    "<b>${if (error.isNullOrEmpty()) "encrypted" else "not secure"}</b>." +
                                    "<br><br>" + (if (!tabs.activeWebView.sslErrorMessage.isNullOrEmpty())
                                        "<b>Error information:</b><br>" + tabs.activeWebView.sslErrorMessage + "<br><br>"
                                    else "") + "<b>Certificate information:</b><br>" +
                                    "Issued by ${BrowserUi.instance.getCertificateName(cert.issuedBy)} to " +
                                    "${BrowserUi.instance.getCertificateName(cert.issuedTo)}<br>" +
                                    "Valid from ${DateFormat.getDateInstance(DateFormat.MEDIUM,
                                        Locale.getDefault()).format(cert.validNotBeforeDate)} " +
                                    "to ${DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(cert.validNotAfterDate)}"))
                            .setPositiveButton(android.R.string.ok, null).create().show()
                }
            }
        }
        // In find mode this steps to the next match; otherwise it toggles the overflow menu, using
        // menuPopup as the open flag.
        moreBtn.setOnClickListener {
            if (tabs.activeWebView.hasSearchTerms()) {
                tabs.activeWebView.findNext(true)
            } else if (menuPopup == null) {
                showOverflowMenuView()
            } else {
                menuPopup?.dismiss()
            }
        }
        findViewById<View>(R.id.new_tab).setOnClickListener { tabs.addTab(TabView(WeakReference(this), null, false), true) }
        findViewById<View>(R.id.new_private_tab).setOnClickListener { tabs.addTab(TabView(WeakReference(this), null, true), true) }
        findViewById<View>(R.id.titleAndUrlContainer).setOnClickListener { openSearchBar() }
        // Search bar
        et.addTextChangedListener(SearchTextWatcher(this))
        // Go, Send, Done and a plain Enter key (IME_NULL) all submit the text; every editor action
        // is consumed.
        et.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_NULL) {
                loadUrlFromSearch(et.text.toString())
            }
            true
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only portrait and landscape changes close the menu, whose offset depended on the old
        // layout, and refresh the active view.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
            newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            menuPopup?.dismiss()
            tabs.activeWebView.refreshUi()
        }
    }

    override fun onNewIntent(intent: Intent) {
        // A new intent for the running activity goes through the same handling as the launch
        // intent.
        handleIntent(intent)
    }

    override fun onDestroy() {
        // The speech engine is released and the tabs cleared before the activity is torn down.
        textToSpeechEngine.release()
        tabs.clearTabs()
        super.onDestroy()
    }

    override fun onStop() {
        // Tabs are saved whenever the activity stops, if remembering tabs is on; an
        // IllegalStateException while saving is ignored so stopping goes on.
        try {
            if (preferences.readBoolean(BrowserSettings.rememberTabs))
                tabs.saveTabs(preferences)
        } catch (ignore: IllegalStateException) {}

        super.onStop()
    }

    // Long-pressing back shows the back/forward history list
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        // The history list is shown only for the back key and only when there is history;
        // otherwise default handling applies.
        return if (keyCode == KeyEvent.KEYCODE_BACK && showBackForwardList())
            true else super.onKeyLongPress(keyCode, event)
    }
}
