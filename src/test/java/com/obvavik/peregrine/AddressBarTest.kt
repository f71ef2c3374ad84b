/*
 * Drives the address bar of a started activity and reads back what its active tab is asked to
 * load. type opens the bar, enters text, presses Go, lets queued work run and returns the loading
 * address, so each call shows the outcome of one entry. In the first test the entries are chained,
 * and an expectation equal to an earlier one means the tab was not sent anywhere new. The
 * suggestion test feeds a fixed result straight to the renderer and reads the rows it builds.
 */
package com.obvavik.peregrine

import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.obvavik.browse.R
import com.obvavik.peregrine.b.FetchTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 4 and the suggestion rows: what typed input opens. */
@RunWith(RobolectricTestRunner::class)
class AddressBarTest {
    /**
     * Created on first use, and JUnit makes a new test instance per test, so each test starts with
     * its own activity.
     */
    private val a by lazy { PageHost.start() }
    /**
     * What typed words lead to, with the space between them written as '+'.
     */
    private val search = "https://google.com/search?q=peregrine+falcon"

    private fun bar() = a.findViewById<View>(R.id.titleAndUrlContainer).performClick()
    private fun type(text: String): String? {
        bar()
        a.et.setText(text)
        a.et.onEditorAction(EditorInfo.IME_ACTION_GO)
        PageHost.idle()
        return PageHost.loading(a.tabs.activeWebView)
    }
    private fun rows() = (0 until a.suggestions.childCount).map { (a.suggestions.getChildAt(it) as TextView).text.toString() }

    @Test
    fun typedInputOpensAddressesSearchesWordsAndHandsOnOtherSchemes() {
        // A host and port with no scheme open over plain http, and reopening the bar shows that
        // full address.
        assertEquals("http://localhost:8080", type("localhost:8080"))
        bar()
        assertEquals("http://localhost:8080", a.et.text.toString())
        a.onBackPressed()
        assertFalse(a.et.isShown)

        assertEquals("https://example.com/", type("https://example.com/"))
        assertEquals(search, type("peregrine falcon"))
        // An empty entry still reads as the previous search, so it sends the tab nowhere.
        assertEquals(search, type(""))
        // For tel: the tab keeps the previous search, and the link goes out as a started activity
        // carrying the same Uri.
        assertEquals(search, type("tel:5551234"))
        assertEquals(Uri.parse("tel:5551234"), shadowOf(a).nextStartedActivity.data)
        // Spaces become '+', '&' becomes %26 and '#' becomes %23, so the words stay one query
        // value rather than splitting into more parameters or a fragment.
        assertEquals("https://google.com/search?q=falcon+%26+hawk+%231", type("falcon & hawk #1"))
        // From here a started activity must resolve, so geo: with no handler installed must be
        // absorbed without a crash and leave the tab as it was.
        shadowOf(a.application).checkActivities(true)
        assertEquals("https://google.com/search?q=falcon+%26+hawk+%231", type("geo:0,0?q=eyrie"))
    }

    @Test
    fun hostAddressesOpenOverHttpAndKeepTheSchemeGiven() {
        assertEquals("http://192.0.2.7", type("192.0.2.7"))
        assertEquals("https://intranet:8443/a", type("https://intranet:8443/a"))
    }

    @Test
    fun suggestionRowsRenderFromTheFetchResultAndATapLoadsOne() {
        // onPostExecute is looked up with an Any parameter, since the generic result type is
        // erased, and made accessible so the test can hand in a result without running a fetch.
        val done = FetchTask::class.java.getDeclaredMethod("onPostExecute", Any::class.java).apply { isAccessible = true }
        val render = { done.invoke(FetchTask("suggestions", SuggestionRenderer(SearchTextWatcher(a))),
                arrayListOf("suggestions.removeAllViews();", "peregrine falcon", "peregrine speed")) }
        bar()
        render()
        a.et.setText("peregrine")
        // Rows follow the typed prefix, and a typed address matches neither of them.
        assertEquals(listOf("peregrine falcon", "peregrine speed"), rows())
        a.et.setText("https://browser.example/release/settings.html")
        assertEquals(listOf<String>(), rows())

        render()
        a.suggestions.getChildAt(0).performClick()
        assertEquals(search, PageHost.loading(a.tabs.activeWebView))
        assertFalse(a.et.isShown)

        // In a private tab the same result gives no rows.
        a.findViewById<View>(R.id.new_private_tab).performClick()
        bar()
        render()
        a.et.setText("peregrine")
        assertEquals(listOf<String>(), rows())
    }
}
