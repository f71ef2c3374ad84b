/*
 * Records history through page loads in normal tabs and checks both the stored entries and the
 * hub's history list. A stored entry is a JSON array of URL, title and a day,month,year date.
 * stored joins each one back with commas, so strings appear quoted and '/' shows escaped as \/.
 * seed writes entries directly so tests can build histories of any size and date, and history
 * opens the hub's list and lets it render.
 */
package com.obvavik.peregrine

import android.content.Intent
import android.net.Uri
import android.view.View
import com.obvavik.browse.R
import com.obvavik.peregrine.blocking.BrowseStore
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/** Jobs 9 and 10: history recorded from page loads, and the hub that lists it. */
@RunWith(RobolectricTestRunner::class)
class HistoryHubTest {
    /**
     * The controller and its activity are lazy, so each test launches on first use.
     */
    private val c by lazy { PageHost.launch() }
    private val a by lazy { c.get() }
    private val now = Calendar.getInstance()
    /**
     * Calendar months are zero-based, hence the + 1: 5 March 2024 is stored as 5,3,2024.
     */
    private val today = "${now[Calendar.DAY_OF_MONTH]},${now[Calendar.MONTH] + 1},${now[Calendar.YEAR]}"
    /**
     * Date headers in the list use the medium date format of the default locale.
     */
    private val header = { d: Date -> DateFormat.getDateInstance(DateFormat.MEDIUM).format(d) }

    private fun visit(url: String, title: String) {
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        PageHost.page(a.tabs.activeWebView, url, title)
    }
    private fun stored() = a.preferences.getStringList(BrowseStore.historyKey).map { JSONArray(it).join(",") }
    private fun seed(vararg entries: String) =
            a.preferences.setPreference(BrowseStore.historyKey, ArrayList(entries.map { "[$it]" }))
    private fun history() {
        c.newIntent(Intent("HUB"))
        a.findViewById<View>(R.id.history).performClick()
        PageHost.idle()
    }
    private fun item(i: Int) = PageHost.hubRow(a, i)
    private fun rows() = PageHost.hubRows(a)
    private fun longPress(i: Int, choice: Int) = PageHost.longPressHubRow(a, i, choice)

    @Test
    fun pagesANormalTabLoadsAreRecordedWithTitleAndDate() {
        visit("http://localhost:8080/a", "A")
        // A second load of the same URL keeps a single entry with the newer title.
        visit("http://localhost:8080/a", "A again")
        visit("http://intranet:8080/b", "B")
        // data: pages, the app's start page and pages in a private tab are all left out of
        // history.
        PageHost.page(a.tabs.activeWebView, "data:text/html,x")
        a.homeBtn.performClick()
        PageHost.page(a.tabs.activeWebView, "https://browser.example/release/index.html", "Start")
        c.newIntent(Intent("NEW_PRIVATE_TAB"))
        PageHost.page(a.tabs.activeWebView, "http://localhost:8080/p", "P")
        assertEquals(listOf("\"http:\\/\\/localhost:8080\\/a\",\"A again\",$today",
                "\"http:\\/\\/intranet:8080\\/b\",\"B\",$today"), stored())
    }

    @Test
    fun hubListsAVisitUnderTodaysDateAndATapOpensIt() {
        visit("http://localhost:8080/a", "A")
        a.homeBtn.performClick()
        PageHost.page(a.tabs.activeWebView, "https://browser.example/release/index.html")
        // On the start page the home button shows the hub icon and opens the hub.
        assertEquals(R.drawable.ic_hub, shadowOf(a.homeBtn.drawable).createdFromResId)
        a.homeBtn.performClick()
        a.findViewById<View>(R.id.history).performClick()
        PageHost.idle()
        // A header row with today's date, then the visit as title over host.
        assertEquals(listOf(header(Date()), "A\nlocalhost"), rows())

        item(1).performClick()
        assertEquals("http://localhost:8080/a", PageHost.loading(a.tabs.activeWebView))
        assertEquals(View.GONE, a.hubView.visibility)
        // The entry loads in the current tab, so two tabs remain: the launch tab and the one from
        // the view intent.
        assertEquals(2, PageHost.tabTitles(a).size)
        c.newIntent(Intent("HUB"))
        a.onBackPressed()
        assertEquals(View.GONE, a.hubView.visibility)
    }

    @Test
    fun historyPagesAHundredAtATimeNewestFirstUnderDateHeaders() {
        // Entries 0 and 1 are dated 5 March 2024 and the rest today. The list shows the last
        // seeded entry first.
        seed(*Array(150) { "\"https://site.example/$it\",\"T$it\",${if (it < 2) "5,3,2024" else today}" })
        history()
        var r = rows()
        assertEquals(listOf(header(Date()), "T149\nsite.example"), r.take(2))
        // The first page holds T149 down to T50, which is one hundred rows, then a Load more row:
        // 102 rows with the header.
        assertEquals(listOf("T50\nsite.example", "Load more"), r.takeLast(2))
        item(r.size - 1).performClick()
        PageHost.idle()
        r = rows()
        // After Load more all 150 entries show under two headers, making 152 rows, and no Load
        // more row is left.
        assertEquals(152, r.size)
        assertEquals(listOf(header(GregorianCalendar(2024, Calendar.MARCH, 5).time), "T1\nsite.example", "T0\nsite.example"), r.takeLast(3))
    }

    @Test
    fun deletingAnEntryAndAllVisitsToItsDomain() {
        seed("\"https://www.news.example/1\",\"N1\",$today", "\"https://other.example/\",\"O\",$today",
                "\"https://news.example/2\",\"N2\",$today")
        history()
        assertEquals(listOf(header(Date()), "N2\nnews.example", "O\nother.example", "N1\nnews.example"), rows())
        assertEquals("Delete", longPress(2, 0))
        assertEquals(listOf(header(Date()), "N2\nnews.example", "N1\nnews.example"), rows())
        assertEquals("Delete all visits to news.example", longPress(1, 1))
        assertEquals(listOf<String>(), rows())
        assertEquals(listOf<String>(), stored())
    }
}
