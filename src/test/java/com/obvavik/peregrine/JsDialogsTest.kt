/*
 * Calls the web chrome client's alert, confirm, prompt and before-unload handlers with one result
 * object and reports how each dialog settled it. settle builds a JsPromptResult whose receiver
 * records the typed string, or "ok" when there is none, then uses ok, no or back on the dialog. A
 * cancelled result reports "cancel", and "waiting" is left if nothing settled it.
 */
package com.obvavik.peregrine

import android.app.AlertDialog
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 22: the page's alert, confirm, prompt and leave-page dialogs. */
@RunWith(RobolectricTestRunner::class)
class JsDialogsTest {
    private val view by lazy { PageHost.start().tabs.activeWebView }

    private fun settle(kind: Int, out: (AlertDialog) -> Unit): String {
        var answer = "waiting"
        // JsResult calls the receiver on both confirm and cancel, so the recorded string alone
        // cannot tell them apart, while the shadow's wasCancelled can.
        val result = JsPromptResult { answer = (it as JsPromptResult).stringResult ?: "ok" }
        val client = shadowOf(view).webChromeClient
        val url = "https://example.com/"
        when (kind) {
            0 -> client.onJsAlert(view, url, "Hi", result)
            1 -> client.onJsConfirm(view, url, "Sure?", result)
            2 -> client.onJsPrompt(view, url, "Name?", "Ann", result)
            else -> client.onJsBeforeUnload(view, url, "Unsaved", result)
        }
        out(ShadowDialog.getLatestDialog() as AlertDialog)
        PageHost.idle()
        return if (shadowOf(result).wasCancelled()) "cancel" else answer
    }

    private val ok: (AlertDialog) -> Unit = { it.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
    private val no: (AlertDialog) -> Unit = { it.getButton(AlertDialog.BUTTON_NEGATIVE).performClick() }
    private val back: (AlertDialog) -> Unit = { it.onBackPressed() }

    @Test
    fun promptStartsWithTheDefaultAndReturnsWhatWasTyped() {
        assertEquals("Bob", settle(2) {
            val input = shadowOf(it).view as EditText
            assertEquals("Ann", input.text.toString())
            input.setText("Bob")
            ok(it)
        })
    }

    @Test
    fun everyWayOutOfEachDialogSettlesThePage() {
        // An alert has no negative button, so only confirming and backing out are tried.
        assertEquals(listOf("ok", "cancel"), listOf(ok, back).map { settle(0, it) })
        assertEquals(listOf("ok", "cancel", "cancel"), listOf(ok, no, back).map { settle(1, it) })
        // Confirming a prompt without typing returns its default, Ann.
        assertEquals(listOf("Ann", "cancel", "cancel"), listOf(ok, no, back).map { settle(2, it) })
        assertEquals(listOf("ok", "cancel", "cancel"), listOf(ok, no, back).map { settle(3, it) })
    }
}
