/*
 * Covers two recovery paths of the app. A tab whose renderer the system ended is reopened at the
 * same URL. A panic trigger intent wipes the stored user data and finishes the activity. The panic
 * test keeps the controller so it can deliver intents to the live activity with newIntent.
 */
package com.obvavik.peregrine

import android.content.Intent
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebViewDatabase
import com.obvavik.peregrine.blocking.BrowseStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 29 and 31: a renderer the system ended, and the panic trigger. */
@RunWith(RobolectricTestRunner::class)
class RendererPanicTest {
    @Test
    fun endedRendererReopensTheUrlInANewTabInTheSameMode() {
        val activity = PageHost.start(Intent("NEW_PRIVATE_TAB"))
        val view = activity.tabs.activeWebView
        PageHost.visit(view, "https://example.com/", "Example")
        // didCrash false describes a renderer the system ended, not one that crashed.
        val ended = object : RenderProcessGoneDetail() {
            override fun didCrash() = false
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true tells WebView the app handled the loss, so the app process is not killed.
        assertTrue(shadowOf(view).webViewClient.onRenderProcessGone(view, ended))
        assertFalse(activity.isFinishing)
        // Still one tab: the dead tab was replaced, not joined by a second one.
        assertEquals(1, PageHost.tabTitles(activity).size)
        val reopened = activity.tabs.activeWebView
        assertEquals("https://example.com/", PageHost.loading(reopened))
        // The reopened tab keeps private mode because the first tab was opened through the
        // private-tab intent.
        assertTrue(reopened.privateModeEnabled)
    }

    @Test
    fun panicWipesTheUsersDataAndEndsTheApp() {
        val controller = PageHost.launch()
        val activity = controller.get()
        activity.hub.addEntry(BrowseStore.bookmarksKey, "https://example.com/b", "B")
        activity.hub.addEntry(BrowseStore.historyKey, "https://example.com/h", "H")
        activity.hub.addEntry(BrowseStore.downloadsKey, "https://example.com/d.zip", "")
        activity.preferences.setPreference("showFocus", true)
        CookieManager.getInstance().setCookie("https://example.com/", "a=b")
        controller.newIntent(Intent("HUB"))
        PageHost.idle()
        // Checks that the first item in the hub row's popup is Delete and uses it before the
        // trigger arrives.
        assertEquals("Delete", PageHost.longPressHubRow(activity, 0, 0))
        controller.newIntent(Intent("info.guardianproject.panic.action.TRIGGER"))
        PageHost.idle()
        activity.onBackPressed()
        for (file in listOf("bookmarks", "history", "downloads", "settings"))
            // The file name is the assertion message, so a failure names the preference file that
            // still holds data.
            assertEquals(file, emptyMap<String, Any>(), activity.getSharedPreferences(file, 0).all)
        assertFalse(CookieManager.getInstance().hasCookies())
        assertTrue(shadowOf(WebViewDatabase.getInstance(activity)).wasClearFormDataCalled())
        assertTrue(activity.isFinishing)
    }
}
