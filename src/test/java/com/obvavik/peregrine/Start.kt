/*
 * Runs the app once and prints what it shows. StandIn starts first so the app's fetches get
 * answers. Then the activity starts, any pending load of the active tab is reported to its client
 * as started, and PageHost.idle runs before the tab titles, the address bar and the pending URL
 * are read. Typing, when asked for, comes last, since suggestion rows appear only after later
 * idles.
 */
package com.obvavik.peregrine

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.obvavik.browse.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app: MainActivity under Robolectric, with the launcher intent or, given -Durl=…, a
 * VIEW intent for it. The engine starts loading what the tab asks for; then the screen is printed.
 * Given -Dtype=…, the text is typed into the search bar and the suggestion rows are printed.
 * The stand-in servers of stubs/ (StandIn) answer the app's fetches.
 * Run with: mvn -q test -Dtest=Start [-Durl=https://example.com/] [-Dtype=news]
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        StandIn.start()
        val url = System.getProperty("url")?.takeIf { it.isNotEmpty() }
        val activity = PageHost.start(url?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) })
        val view = activity.tabs.activeWebView
        PageHost.loading(view)?.let { shadowOf(view).webViewClient.onPageStarted(view, it, null) }
        PageHost.idle()
        println("Tabs: " + PageHost.tabTitles(activity).joinToString(" | ") { "[$it]" })
        println("Address bar: title \"" + PageHost.text(activity, R.id.titleView) +
                "\", URL \"" + PageHost.text(activity, R.id.urlView) + "\"")
        println("Active tab loads: " + PageHost.loading(view))
        // An absent or empty type property ends the run here.
        val typed = System.getProperty("type")?.takeIf { it.isNotEmpty() } ?: return
        activity.findViewById<View>(R.id.titleAndUrlContainer).performClick()
        activity.et.setText(typed)
        // Polls at most 50 times, 20 ms apart, about one second in all; once a row has appeared,
        // the remaining rounds do nothing.
        repeat(50) { if (activity.suggestions.childCount == 0) { Thread.sleep(20); PageHost.idle() } }
        println("Suggestions for \"$typed\": " + (0 until activity.suggestions.childCount)
                .joinToString(" | ") { "[" + (activity.suggestions.getChildAt(it) as TextView).text + "]" })
    }
}
