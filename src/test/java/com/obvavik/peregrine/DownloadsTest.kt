/*
 * Drives downloads through the web view's download listener and long presses through its hit test
 * result, then reads the dialogs shown and the requests queued on the system download manager.
 * page opens a link in a fresh activity and, unless told not to, installs the download provider
 * package. download passes the shared agent, an empty disposition, the type and the size, and by
 * default confirms the prompt. Tests that pass yes = false read the prompt first or answer it
 * another way.
 */
package com.obvavik.peregrine

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView.HitTestResult
import android.widget.TextView
import com.obvavik.browse.R
import com.obvavik.peregrine.PageHost.idle
import com.obvavik.peregrine.PageHost.loading
import com.obvavik.peregrine.url.PermissionUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/** Jobs 13 and 14: downloads, and the long press on a link or image. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val url = "https://example.com/docs/page.html"
    private val file = "https://example.com/files/archive.zip"
    /**
     * The permission set the app itself asks for, so grants and results use the same array.
     */
    private val storage = PermissionUtils.instance.storagePermissions

    private fun page(downloadManager: Boolean = true): ActivityController<MainActivity> {
        val c = PageHost.launch()
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        val v = c.get().tabs.activeWebView
        PageHost.visit(v, url, "Page")
        if (downloadManager)
            // Only a package record is installed, and downloadManager = false leaves it out to
            // test the path without a manager.
            shadowOf(c.get().packageManager).installPackage(PackageInfo().apply { packageName = "com.android.providers.downloads" })
        return c
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Labels of the latest dialog's list in adapter order, so long-press items can be picked by
     * name.
     */
    private fun items() = dialog().listView.adapter.let { l -> (0 until l.count).map { l.getItem(it).toString() } }

    private fun download(a: MainActivity, link: String, type: String, size: Long, yes: Boolean = true) {
        shadowOf(a.tabs.activeWebView).downloadListener.onDownloadStart(link, PageHost.AGENT, "", type, size)
        idle()
        if (yes) yes()
    }

    private fun yes() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun queued(a: MainActivity) = shadowOf(a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    private fun longPress(a: MainActivity, type: Int, extra: String, item: String) {
        val v = a.tabs.activeWebView
        shadowOf(v).setHitTestResult(ShadowWebView.createHitTestResult(type, extra))
        shadowOf(v).onLongClickListener.onLongClick(v)
        idle()
        shadowOf(dialog()).clickOnItem(items().indexOf(item))
        idle()
    }

    @Test
    fun aDownloadAsksThenQueuesItWithCookiesAndAgentIntoPeregrineAndTheHubListsIt() {
        val c = page()
        val a = c.get()
        shadowOf(a.application).grantPermissions(*storage)
        // The cookie is set for the file's own URL, so the request for that file must carry it.
        CookieManager.getInstance().setCookie(file, "session=1")
        download(a, file, "application/zip", 2048, yes = false)
        assertEquals("Download archive.zip?", shadowOf(dialog()).title)
        yes()

        val request = shadowOf(queued(a).getRequest(0))
        assertEquals(Uri.parse(file), request.uri)
        // Files go to a Peregrine folder under the Download directory and keep the name from the
        // URL.
        assertTrue(request.destination.path!!.endsWith("/Download/Peregrine/archive.zip"))
        val headers = request.requestHeaders.map { it.first to it.second }
        // The request carries the cookie from CookieManager and the tab's own user agent string.
        assertTrue(headers.containsAll(listOf("cookie" to "session=1",
                "User-Agent" to a.tabs.activeWebView.settings.userAgentString)))

        c.newIntent(Intent("HUB"))
        a.hubView.findViewById<android.view.View>(R.id.downloads).performClick()
        idle()
        val rows = a.hubView.findViewById<ViewGroup>(R.id.hubItems)
        // The downloads list shows the file name over the host.
        assertEquals("archive.zip\nexample.com", (rows.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun thePromptNamesSizeTypeAndTheListThatBlocksTheHost() {
        val app = RuntimeEnvironment.getApplication()
        // Settings are written to preferences before launch, so ad blocking is on and the hashed
        // host is listed from the start.
        app.getSharedPreferences("settings", 0).edit().putBoolean("isAdBlockEnabled", true).commit()
        app.getSharedPreferences("adBlock", 0).edit().putString("adBlock", "[${"ads.example".hashCode()},0]").commit()
        val a = page().get()
        download(a, "https://ads.example/installer-for-the-desktop-app.zip", "application/zip", 2048, yes = false)
        // A long name is cut to its first 8 and last 14 characters around "...", so
        // installer-for-the-desktop-app.zip becomes installe...esktop-app.zip.
        assertEquals("Download installe...esktop-app.zip?", shadowOf(dialog()).title)
        // 2048 bytes shows as 2.05 kB, so sizes use thousands rounded to two places. The type and
        // the list line follow.
        assertEquals("Size: 2.05 kB\nType: application/zip\n\nThis site is on the Ad blocking list.",
                shadowOf(dialog()).message.toString())
        download(a, "https://example.com/files/notes", "", 0, yes = false)
        // With no type and a size of 0, the prompt has no message at all.
        assertEquals("", shadowOf(dialog()).message.toString())
    }

    @Test
    fun withoutStoragePermissionItAsksAndRetriesOnceGranted() {
        val a = page().get()
        // Answers request code 1 with the same result for every storage permission.
        val answer = { result: Int ->
            a.onRequestPermissionsResult(1, storage, IntArray(storage.size) { result })
            idle()
        }
        download(a, file, "application/zip", 2048)
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contentEquals(storage))
        answer(PERMISSION_DENIED)
        // A denial queues nothing.
        assertEquals(0, queued(a).requestCount)

        download(a, file, "application/zip", 2048)
        shadowOf(a.application).grantPermissions(*storage)
        answer(PERMISSION_GRANTED)
        // Two downloads were tried but exactly one request is queued, so the denied attempt is not
        // queued along with the granted one.
        assertEquals(1, queued(a).requestCount)
    }

    @Test
    fun withoutTheDownloadManagerItSaysSoAndAPdfOffersDownloadOrView() {
        val c = page(downloadManager = false)
        val a = c.get()
        val pdf = "https://example.com/files/guide.pdf?v=2&lang=en"
        download(a, file, "application/zip", 2048)
        // With no provider package the zip is confirmed, but only a notice appears.
        assertEquals("Android's download manager is not available/not installed", shadowOf(dialog()).message.toString())
        download(a, pdf, "application/pdf", 1000, yes = false)
        // Without a download manager a PDF opens in the online viewer instead. The link is encoded
        // into its url parameter, so ':' becomes %3A, '/' %2F, '?' %3F, '=' %3D and '&' %26.
        assertEquals("https://docs.google.com/gview?embedded=true&url=https%3A%2F%2Fexample.com%2Ffiles%2Fguide.pdf%3Fv%3D2%26lang%3Den",
            loading(a.tabs.activeWebView))

        val b = page().get()
        shadowOf(b.application).grantPermissions(*storage)
        download(b, pdf, "application/pdf", 1000, yes = false)
        // With a manager the PDF prompt title is the file name without its query plus the size,
        // 1000 bytes as 1.00 kB, and it offers Download or View.
        assertEquals("guide.pdf (1.00 kB)", shadowOf(dialog()).title)
        assertEquals(listOf("Download", "View"), items())
        shadowOf(dialog()).clickOnItem(0)
        // Download queues the original link with its query.
        assertEquals(Uri.parse(pdf), shadowOf(queued(b).getRequest(0)).uri)
    }

    @Test
    fun longPressDownloadsImagesOpensLinksHereOrInANewTabAndCopiesThem() {
        val a = page().get()
        shadowOf(a.application).grantPermissions(*storage)
        val v = a.tabs.activeWebView
        // The image address from the hit test is queued as it stands.
        longPress(a, HitTestResult.IMAGE_TYPE, "https://example.com/photo.png", "Download")
        assertEquals(Uri.parse("https://example.com/photo.png"), shadowOf(queued(a).getRequest(0)).uri)

        val link = "https://example.com/docs/next.html"
        longPress(a, HitTestResult.SRC_ANCHOR_TYPE, link, "Copy")
        // A link offers these three items in this order.
        assertEquals(listOf("Open", "Open in new tab", "Copy"), items())
        val clip = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clip.primaryClip!!.getItemAt(0).text.toString())
        longPress(a, HitTestResult.SRC_ANCHOR_TYPE, link, "Open in new tab")
        // There are three tabs: the launch tab, the one from the view intent and the new one. The
        // active view is unchanged, so the new tab opens behind.
        assertEquals(3, PageHost.tabTitles(a).size)
        assertEquals(v, a.tabs.activeWebView)
        longPress(a, HitTestResult.SRC_ANCHOR_TYPE, link, "Open")
        // Open loads the link in the current tab.
        assertEquals(link, loading(v))
    }
}
