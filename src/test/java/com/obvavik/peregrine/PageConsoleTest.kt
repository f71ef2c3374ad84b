/*
 * Drives MainActivity through messages a page logs to its console and checks that each one reaches
 * the matching platform service: the notification manager, the requested orientation, the share
 * chooser, the find-on-page bar and text-to-speech. Every test starts a fresh activity and feeds
 * newline-separated messages through PageHost.console, which calls the active WebView's chrome
 * client directly. Each message has a keyword line followed by key:value lines. The share test
 * runs the app's own injected share script in Rhino to get the exact message a page would log. The
 * speech test must wait for the engine to exist before it answers the engine's init callback.
 */
package com.obvavik.peregrine

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.View
import com.obvavik.browse.R
import com.obvavik.peregrine.PageHost.console
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration
import java.util.Locale

/** Job 21: page features that reach the app as console messages. */
@RunWith(RobolectricTestRunner::class)
class PageConsoleTest {
    @Test
    fun pageCallsShowANotificationTurnTheAppShareAndSearch() {
        val activity = PageHost.start()
        val view = activity.tabs.activeWebView
        // console returns the chrome client's onConsoleMessage result, so true means the app
        // consumed the message.
        assertTrue(console(view, "Notification\ntitle:Hello\ntext:World"))
        val notifications = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val n = notifications.allNotifications.single()
        assertEquals("Hello", n.extras.getString("android.title"))
        assertEquals("World", n.extras.getCharSequence("android.text").toString())
        // After a second Notification message there is still exactly one notification, now titled
        // Bye, so the earlier one was replaced rather than added to.
        assertTrue(console(view, "Notification\ntitle:Bye"))
        assertEquals("Bye", notifications.allNotifications.single().extras.getString("android.title"))

        console(view, "orientation:landscape-primary")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        console(view, "Share\ntitle:T\ntext:Look\nurl:https://example.com/a")
        // The chooser carries the real share intent in EXTRA_INTENT, and the page's text and url
        // are joined as "text - url".
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Look - https://example.com/a", share.getStringExtra(Intent.EXTRA_TEXT))
        // A Share message without a url line starts no activity; the previous chooser was already
        // taken by nextStartedActivity, so this one reads null.
        console(view, "Share\ntitle:T\ntext:Look")
        assertNull(shadowOf(activity).nextStartedActivity)

        console(view, "search on page")
        // The search field's grandparent is the bar that becomes visible, and the field's hint
        // switches to the search-on-page string.
        assertEquals(View.VISIBLE, (activity.et.parent.parent as View).visibility)
        assertEquals(activity.getString(R.string.searchOnPage), activity.et.hint.toString())
    }

    @Test
    @Config(shadows = [SettingsPageTest.Scripts::class])
    fun aPageSharingAUrlWithoutTextOpensTheChooser() {
        val activity = PageHost.start()
        val view = activity.tabs.activeWebView
        PageHost.visit(view, "https://example.com/a", "A")
        // Takes the first recorded script that mentions navigator.share.
        val script = Shadow.extract<SettingsPageTest.Scripts>(view).all.map { it.first }.first { it.contains("navigator.share") }
        val js = org.mozilla.javascript.Context.enter()
        val logged = try {
            // Optimization level -1 runs Rhino in interpreted mode, so no classes are generated.
            js.optimizationLevel = -1
            // navigator and console are stubbed so the injected script can attach share and its
            // log calls are collected; share is called with a title and url but no text;
            // logs.join() returns the logged text as the script's result.
            js.evaluateString(js.initStandardObjects(), "var logs = [], navigator = {}, console = {log: function(m) { logs.push(m); }};" +
                    "$script;navigator.share({title: 'T', url: 'https://example.com/b'});logs.join()", "page", 1, null).toString()
        } finally {
            org.mozilla.javascript.Context.exit()
        }
        assertTrue(console(view, logged))
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // With no text, the url alone becomes EXTRA_TEXT and the title goes to EXTRA_TITLE.
        assertEquals("T" to "https://example.com/b", share.getStringExtra(Intent.EXTRA_TITLE) to share.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * Registers a voice with ShadowTextToSpeech, with quality and latency both 300; the network
     * flag marks a network voice. addVoice is static, so voices are added before the activity
     * starts.
     */
    private fun voice(name: String, locale: Locale, network: Boolean = false) =
        ShadowTextToSpeech.addVoice(Voice(name, locale, 300, 300, network, emptySet()))

    @Test
    fun speechUsesTheGivenLanguageOrVoiceAndGetVoicesListsTheOfflineVoices() {
        voice("fr-FR-language", Locale.FRANCE)
        voice("en-GB-language", Locale.UK)
        voice("en-gb-x-net", Locale.UK, true)
        val activity = PageHost.start()
        val view = activity.tabs.activeWebView
        val engine = activity.textToSpeechEngine
        console(view, "TTS\ntext:Bonjour\nlang:fr-FR\nvoiceURI:en-GB-language")
        // Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper until the
        // engine's TextToSpeech exists.
        repeat(250) { if (engine.tts == null) { Thread.sleep(20); PageHost.idle() } }
        // The shadow does not call onInit by itself; answering SUCCESS lets the pending utterance
        // be spoken.
        shadowOf(engine.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Each check first advances the main looper by 300 ms so that delayed speech work runs,
        // then reads the shadow.
        val spoke = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); shadowOf(engine.tts) }
        spoke().let {
            assertEquals("Bonjour", it.lastSpokenText)
            assertEquals(Locale.FRANCE, it.currentLanguage)
            // When lang is given, the voice follows the language: fr-FR selects the French voice
            // even though voiceURI names the British one.
            assertEquals("fr-FR-language", it.currentVoice.name)
        }
        // An empty lang falls back to the default locale and uses the voice named by voiceURI.
        console(view, "TTS\ntext:Hello\nlang:\nvoiceURI:en-GB-language")
        spoke().let {
            assertEquals("Hello", it.lastSpokenText)
            assertEquals(Locale.getDefault(), it.currentLanguage)
            assertEquals("en-GB-language", it.currentVoice.name)
        }
        console(view, "TTS\ntext:Hi\nlang:\nvoiceURI:")
        assertEquals("Hi", spoke().lastSpokenText)
        // A bare "fr" gives Locale.FRENCH, with no region.
        console(view, "TTS\ntext:Salut\nlang:fr\nvoiceURI:")
        spoke().let { assertEquals("Salut" to Locale.FRENCH, it.lastSpokenText to it.currentLanguage) }
        // Without lang and voiceURI lines nothing is spoken, so the last text stays "Salut".
        console(view, "TTS\ntext:Hey")
        assertEquals("Salut", spoke().lastSpokenText)

        // A page in a later activity receives a voice list built from the registered voices. Each
        // entry uses the voice name as both voiceURI and name, and its locale tag as lang. The
        // network voice is left out.
        val next = PageHost.start().tabs.activeWebView
        PageHost.visit(next, "https://example.com/", "Example")
        val script = shadowOf(next).lastEvaluatedJavascript
        assertTrue(script.contains("{voiceURI:\"fr-FR-language\",name:\"fr-FR-language\",lang:\"fr-FR\",localService:true,default:false}"))
        assertTrue(script.contains("en-GB-language") && !script.contains("en-gb-x-net"))
    }

    @Test
    fun orientationNamesTurnTheAppTheirWay() {
        val activity = PageHost.start()
        // Each orientation name maps to a constant: bare "landscape" and "portrait" give the plain
        // forms, "-secondary" gives the reverse forms, and "user" gives SCREEN_ORIENTATION_USER.
        val turn = { name: String -> console(activity.tabs.activeWebView, "orientation:$name"); activity.requestedOrientation }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, turn("portrait-primary"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, turn("landscape"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, turn("portrait-secondary"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, turn("landscape-secondary"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, turn("portrait"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, turn("user"))
    }
}
