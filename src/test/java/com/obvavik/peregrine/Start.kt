package com.obvavik.peregrine

import android.content.Intent
import android.net.Uri
import com.obvavik.browse.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app: MainActivity under Robolectric, with the launcher intent or, given -Durl=…, a
 * VIEW intent for it. The engine starts loading what the tab asks for; then the screen is printed.
 * Run with: mvn -q test -Dtest=Start [-Durl=https://example.com/]
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val url = System.getProperty("url")?.takeIf { it.isNotEmpty() }
        val activity = PageHost.start(url?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) })
        val view = activity.tabs.activeWebView
        PageHost.loading(view)?.let { shadowOf(view).webViewClient.onPageStarted(view, it, null) }
        PageHost.idle()
        println("Tabs: " + PageHost.tabTitles(activity).joinToString(" | ") { "[$it]" })
        println("Address bar: title \"" + PageHost.text(activity, R.id.titleView) +
                "\", URL \"" + PageHost.text(activity, R.id.urlView) + "\"")
        println("Active tab loads: " + PageHost.loading(view))
    }
}
