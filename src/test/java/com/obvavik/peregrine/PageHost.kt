/*
 * Plays the web engine's part for MainActivity under Robolectric. launch and start build and set
 * up the activity after fixing the default agent. page, visit and console call the WebView's
 * client callbacks directly, in the order a real engine would. Then they idle the main looper so
 * that posted work has run before the caller asserts. The remaining functions read views back out
 * of the activity for assertions: tab titles, hub rows, popup menu choices and text fields.
 */
package com.obvavik.peregrine

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.widget.TextView
import com.obvavik.browse.R
import com.obvavik.peregrine.web.PeregrineWebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowWebSettings

/**
 * The host's part, for the start and the tests: what the web engine would do. Robolectric's
 * WebView reports an old agent, so a current Chrome WebView agent is set before MainActivity is
 * created; pages are played through the WebView clients' callbacks.
 */
object PageHost {
    const val AGENT = "Mozilla/5.0 (Linux; Android 15; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/131.0.6778.135 Mobile Safari/537.36"

    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        ShadowWebSettings.setDefaultUserAgent(AGENT)
        // setup() takes the activity through create, start and resume until it is visible.
        return (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
                else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
    }

    /**
     * Returns only the activity; tests that need lifecycle steps or newIntent use launch and keep
     * the controller.
     */
    fun start(intent: Intent? = null): MainActivity = launch(intent).get()

    /**
     * Runs the main looper's tasks that are due now; delayed tasks need idleFor.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The URL the tab's WebView was last told to load. */
    fun loading(view: PeregrineWebView): String? = shadowOf(view).lastLoadedUrl

    /** The engine starts loading url, reports its title, then finishes. */
    fun page(view: PeregrineWebView, url: String, title: String? = null) {
        val client = shadowOf(view).webViewClient
        client.onPageStarted(view, url, null)
        // The title is reported only when one is given, between the start and finish callbacks, as
        // an engine would.
        title?.let { shadowOf(view).webChromeClient.onReceivedTitle(view, it) }
        client.onPageFinished(view, url)
        idle()
    }

    /** The engine commits url to the tab's history, then plays the page. */
    fun visit(view: PeregrineWebView, url: String, title: String? = null) {
        shadowOf(view).pushEntryToHistory(url)
        page(view, url, title)
    }

    /** The page logs a console message, as the page's own script would. */
    fun console(view: PeregrineWebView, message: String, sourceId: String = view.url ?: ""): Boolean =
        shadowOf(view).webChromeClient.onConsoleMessage(
            ConsoleMessage(message, sourceId, 1, ConsoleMessage.MessageLevel.LOG))

    /** The tab bar's titles, the new-tab buttons left out. */
    fun tabTitles(activity: MainActivity): List<String> {
        val tabs = activity.findViewById<ViewGroup>(R.id.tabs)
        // The last child of the tab bar is left out and every other child is read as a TextView; a
        // bar holding only that last child gives an empty list.
        return (0 until tabs.childCount - 1).map { (tabs.getChildAt(it) as TextView).text.toString() }
    }

    /**
     * A row index past the end makes getChildAt return null, and the cast then fails.
     */
    fun hubRow(activity: MainActivity, i: Int) = activity.hubView.findViewById<ViewGroup>(R.id.hubItems).getChildAt(i) as TextView

    /** The texts of the hub's rows that are shown, deleted ones left out. */
    fun hubRows(activity: MainActivity) = (0 until activity.hubView.findViewById<ViewGroup>(R.id.hubItems).childCount)
            .map { hubRow(activity, it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    /** A long press on hub row i, then the popup's item choice; gives that item's title. */
    fun longPressHubRow(activity: MainActivity, i: Int, choice: Int): String {
        hubRow(activity, i).performLongClick()
        // The popup opened by the long press is the latest one Robolectric has recorded.
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(choice))
        idle()
        // The title is read after the click so it names the item that was actually chosen.
        return menu.menu.getItem(choice).title.toString()
    }

    fun text(activity: MainActivity, id: Int): String = activity.findViewById<TextView>(id).text.toString()
}
