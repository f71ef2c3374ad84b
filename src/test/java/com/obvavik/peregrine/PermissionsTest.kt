/*
 * Tests the two-step flow for a page's permission requests: the app's own dialog first, then
 * Android's runtime permission, then the answer sent back to the page. request and askLocation
 * call the chrome client with a fake request or geolocation callback that writes the page's answer
 * into answer. dialog and click work on the latest AlertDialog. android plays the system's reply.
 * activity and view are lazy, so each test builds them on first use. answer is reset by hand
 * between requests within a test.
 */
package com.obvavik.peregrine

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 26: a page's location, camera and microphone requests. */
@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    private val activity by lazy { PageHost.start() }
    private val view by lazy { activity.tabs.activeWebView }
    /**
     * The last answer the page received; empty until one arrives.
     */
    private var answer = ""

    private fun request(vararg resources: String) = shadowOf(view).webChromeClient.onPermissionRequest(
        object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://example.com/")
            override fun getResources() = resources
            // Records the exact resources granted, so a test can check that nothing extra was
            // granted.
            override fun grant(granted: Array<String>) { answer = "granted " + granted.toList() }
            override fun deny() { answer = "denied" }
        })

    private fun askLocation() = shadowOf(view).webChromeClient.onGeolocationPermissionsShowPrompt(
        "https://example.com/", GeolocationPermissions.Callback { _, allow, retain -> answer = "location $allow $retain" })

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun click(button: Int) {
        dialog().getButton(button).performClick()
        PageHost.idle()
    }

    /**
     * Updates the shadow's permission state first, so later permission checks agree, then delivers
     * the result with the request code the activity used. A grant code of 0 equals
     * PERMISSION_GRANTED.
     */
    private fun android(grant: Boolean) {
        val asked = shadowOf(activity).lastRequestedPermission
        if (grant) shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        else shadowOf(activity.application).denyPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { if (grant) 0 else PackageManager.PERMISSION_DENIED })
    }

    @Test
    fun cameraRequestAsksTheUserThenAndroidThenAnswersThePage() {
        request(RESOURCE_VIDEO_CAPTURE)
        click(AlertDialog.BUTTON_POSITIVE)
        // The video capture resource maps to the CAMERA permission alone.
        assertEquals(listOf("android.permission.CAMERA"), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        android(true)
        assertEquals("granted [$RESOURCE_VIDEO_CAPTURE]", answer)

        askLocation()
        click(AlertDialog.BUTTON_POSITIVE)
        android(true)
        // Both allow and retain are true once the user and Android have both agreed.
        assertEquals("location true true", answer)
    }

    @Test
    fun eachRequestGetsItsOwnText() {
        val text = { shadowOf(dialog()).message.toString() }
        request(RESOURCE_VIDEO_CAPTURE)
        assertEquals("example.com wants to use your camera", text())
        request(RESOURCE_AUDIO_CAPTURE)
        assertEquals("example.com wants to use your microphone", text())
        // With both resources, the text names the camera first, whatever order the request used.
        request(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE)
        assertEquals("example.com wants to use your camera and microphone", text())
        askLocation()
        assertEquals("example.com wants to know your location", text())
    }

    @Test
    fun noBackOrAndroidsRefusalDeniesThePage() {
        request(RESOURCE_AUDIO_CAPTURE)
        click(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("denied", answer)
        answer = ""
        request(RESOURCE_AUDIO_CAPTURE)
        // Dismissing the dialog with back counts as a refusal.
        dialog().onBackPressed()
        PageHost.idle()
        assertEquals("denied", answer)
        answer = ""
        askLocation()
        click(AlertDialog.BUTTON_POSITIVE)
        // Android's refusal after the user agreed still reaches the page as allow false, retain
        // false.
        android(false)
        assertEquals("location false false", answer)
    }
}
