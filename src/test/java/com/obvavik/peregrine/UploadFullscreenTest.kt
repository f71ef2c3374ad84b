/*
 * Tests file upload and fullscreen through the active tab's WebChromeClient and the menu, on an
 * activity built lazily for each test method. The chooser test answers the activity that the app
 * starts for a result and reads what reached the page's callback. The fullscreen tests check which
 * of windowView and the video holds the screen.
 */
package com.obvavik.peregrine

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient.FileChooserParams
import android.widget.FrameLayout
import com.obvavik.browse.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 27 and 28: file upload and fullscreen. */
@RunWith(RobolectricTestRunner::class)
class UploadFullscreenTest {
    private val activity by lazy { PageHost.start() }
    private val view by lazy { activity.tabs.activeWebView }

    @Test
    fun chosenFileGoesBackToThePageAndACancelAnswersNull() {
        val answers = mutableListOf<List<Uri>?>()
        val picker = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        // Opens the chooser with params whose createIntent returns picker, records each answer as
        // a list or null, and returns the launch Robolectric recorded.
        val choose = {
            shadowOf(view).webChromeClient.onShowFileChooser(view, { answers.add(it?.toList()) }, object : FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf("image/*")
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = picker
            })
            shadowOf(activity).nextStartedActivityForResult
        }
        val started = choose()
        // The app starts exactly the intent the params made.
        assertSame(picker, started.intent)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        shadowOf(activity).receiveResult(choose().intent, Activity.RESULT_CANCELED, null)
        // An OK with one data URI gives a one-item list; a cancel gives null.
        assertEquals(listOf(listOf(Uri.parse("content://media/1")), null), answers)
    }

    @Test
    fun videoFullscreenTakesTheWindowAndGivesItBack() {
        val video = FrameLayout(activity)
        var hidden = 0
        val client = shadowOf(view).webChromeClient
        // The callback counts how often the page is told the custom view has gone.
        client.onShowCustomView(video) { hidden++ }
        assertEquals(View.GONE, activity.windowView.visibility)
        assertSame(activity.findViewById(R.id.decorWindowView), video.parent)
        client.onHideCustomView()
        assertEquals(View.VISIBLE, activity.windowView.visibility)
        assertNull(video.parent)

        client.onShowCustomView(video) { hidden++ }
        activity.onBackPressed()
        assertEquals(View.VISIBLE, activity.windowView.visibility)
        assertNull(video.parent)
        // Back hides the video just as onHideCustomView did, and each route calls the callback
        // once.
        assertEquals(2, hidden)
    }

    @Test
    fun menuFullscreenHidesTheBarsUntilBack() {
        activity.moreBtn.performClick()
        activity.menuPopup!!.contentView.findViewById<View>(R.id.fullscreen).performClick()
        assertEquals(View.GONE, activity.tabbar.visibility)
        assertEquals(View.GONE, activity.actionBarLayout.visibility)
        activity.onBackPressed()
        assertEquals(View.VISIBLE, activity.tabbar.visibility)
        assertEquals(View.VISIBLE, activity.actionBarLayout.visibility)
    }
}
