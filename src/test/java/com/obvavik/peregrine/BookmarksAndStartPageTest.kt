/*
 * Saves pages through the menu's Add to dialog and checks what the bookmark list stores, what the
 * hub shows and what the start page's add page receives. addTo walks through the menu, the list
 * choice and the title field in order, running queued work after each click so the next dialog is
 * the latest one. Hub rows read as title, newline, host, newest first.
 */
package com.obvavik.peregrine

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.obvavik.browse.R
import com.obvavik.peregrine.PageHost.idle
import com.obvavik.peregrine.PageHost.loading
import com.obvavik.peregrine.blocking.BrowseStore
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 10, 11 and 12: menu Add to, Bookmarks or Start, and the hub that lists bookmarks. */
@RunWith(RobolectricTestRunner::class)
class BookmarksAndStartPageTest {
    private val url = "https://example.com/docs/page.html"

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * which is the row picked in the Add to list: 0 adds a bookmark and 1 adds to the start page.
     * An empty title leaves the naming to the app.
     */
    private fun addTo(a: MainActivity, which: Int, title: String) {
        a.moreBtn.performClick()
        idle()
        val menu = a.menuPopup!!.contentView.findViewById<ViewGroup>(R.id.menu)
        (0 until menu.childCount).map { menu.getChildAt(it) }.first { (it as? TextView)?.text == "Add to" }.performClick()
        idle()
        shadowOf(dialog()).clickOnItem(which)
        idle()
        (shadowOf(dialog()).view as EditText).setText(title)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun bookmarksKeepTheirTitleOrTheFileNameAndShowInTheHub() {
        val c = PageHost.launch()
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        val a = c.get()
        val v = a.tabs.activeWebView
        PageHost.visit(v, url, "Page")
        addTo(a, 0, "Docs")
        PageHost.visit(v, "https://example.com/docs/next.html", "Next")
        // An empty title falls back to the page's file name, here next.html.
        addTo(a, 0, "")

        PageHost.visit(v, "https://example.org/", "Org")
        addTo(a, 0, "")
        // Each stored bookmark is a JSON array whose second element is the URL.
        assertEquals("https://example.org/", JSONArray(a.preferences.getStringList(BrowseStore.bookmarksKey).last())[1])

        c.newIntent(Intent("HUB"))
        idle()
        // Newest first. The root page has no file name, so its title is the whole URL, while the
        // other two keep next.html and Docs.
        assertEquals(listOf("https://example.org/\nexample.org", "next.html\nexample.com", "Docs\nexample.com"), PageHost.hubRows(a))
    }

    @Test
    fun theHubReopensWithANewBookmarkAndKeepsADeletionAfterItClosesAndTheAppRestarts() {
        val c = PageHost.launch()
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        val a = c.get()
        PageHost.visit(a.tabs.activeWebView, url, "Page")
        addTo(a, 0, "Docs")
        c.newIntent(Intent("HUB"))
        idle()
        a.hubView.findViewById<View>(R.id.closeHub).performClick()
        addTo(a, 0, "Later")
        c.newIntent(Intent("HUB"))
        idle()
        assertEquals(listOf("Later\nexample.com", "Docs\nexample.com"), PageHost.hubRows(a))

        // A long press on the first row with choice 0, labelled Delete, removes Later.
        assertEquals("Delete", PageHost.longPressHubRow(a, 0, 0))
        a.onBackPressed()
        // The activity is torn down and a new one launched, so the remaining Docs row must come
        // from stored preferences.
        c.pause().stop().destroy()
        val next = PageHost.launch()
        next.newIntent(Intent("HUB"))
        idle()
        assertEquals(listOf("Docs\nexample.com"), PageHost.hubRows(next.get()))
    }

    @Test
    fun addingToStartOpensTheStartPagesAddPageWithTheUrlTitleAndIcons() {
        val page = "https://search.example.com/results?q=falcon&page=2#Diet"
        val a = PageHost.start(Intent(Intent.ACTION_VIEW, Uri.parse(page)))
        val v = a.tabs.activeWebView
        PageHost.visit(v, page, "Page")
        addTo(a, 1, "Falcons & more")
        // The page script answers with a JSON list of icon URLs. The add page then gets the site's
        // /favicon.ico first, followed by those.
        shadowOf(v).lastEvaluatedJavascriptCallback.onReceiveValue("[\"https://search.example.com/icon.png\"]")
        val add = Uri.parse(loading(v))
        assertEquals("https://browser.example/release/add-website2.html", loading(v)!!.substringBefore("?"))
        // getQueryParameter decodes, so the page URL with its query and fragment, and the title
        // with '&', come back intact.
        assertEquals(listOf(page, "Falcons & more",
                "[\"https://search.example.com/favicon.ico\", \"https://search.example.com/icon.png\"]"),
                listOf("url", "title", "icons").map { add.getQueryParameter(it) })
    }
}
