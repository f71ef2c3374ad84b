/*
 * Tests the sign-in dialog, the certificate-error dialog and the security indicator by calling the
 * active tab's WebViewClient callbacks directly, with handlers that only record the answer they
 * got. The activity is built lazily, once per test method. engine puts a proxy in front of the web
 * view's provider, so saved credentials and the page certificate come from this test while all
 * other calls reach the previous provider. Each dialog button press is followed by PageHost.idle.
 */
package com.obvavik.peregrine

import android.app.AlertDialog
import android.net.http.SslCertificate
import android.net.http.SslError
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebViewProvider
import android.widget.EditText
import android.widget.LinearLayout
import com.obvavik.browse.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.text.DateFormat
import java.util.Date

/** Jobs 23 to 25: HTTP sign-in, certificate errors and the security indicator. */
@RunWith(RobolectricTestRunner::class)
class SignInCertificatesTest {
    private val activity by lazy { PageHost.start() }
    private val view by lazy { activity.tabs.activeWebView }

    /**
     * Keys are "host/realm", as the proxy in engine builds them. This entry makes the dialog for
     * realm Staff on example.com open prefilled, and credentials that OK saves are written back
     * here.
     */
    private val saved = mutableMapOf("example.com/Staff" to arrayOf("ann", "pw"))

    private fun engine(cert: SslCertificate? = null) {
        val old = ReflectionHelpers.getField<Any>(view, "mProvider")
        // mProvider is what the WebView forwards its calls to. For example,
        // getHttpAuthUsernamePassword("example.com", "Staff") returns ["ann", "pw"] from saved,
        // and an unknown pair gives null. Methods without parameters reach the handler with null
        // arguments, hence the empty array.
        ReflectionHelpers.setField(view, "mProvider", Proxy.newProxyInstance(javaClass.classLoader,
                arrayOf(WebViewProvider::class.java)) { _, m, a ->
            when (m.name) {
                "getHttpAuthUsernamePassword" -> saved["${a[0]}/${a[1]}"]
                "setHttpAuthUsernamePassword" -> saved.put("${a[0]}/${a[1]}", arrayOf(a[2] as String, a[3] as String))
                "getCertificate" -> cert
                else -> m.invoke(old, *(a ?: arrayOf()))
            }
        })
    }

    private fun visit(url: String) {
        PageHost.visit(view, url, "Page")
    }

    /**
     * Only the most recently shown dialog is reachable, so each check has to follow the callback
     * that opened it.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun click(button: Int) {
        dialog().getButton(button).performClick()
        PageHost.idle()
    }

    @Test
    fun signInIsPrefilledAndOkSavesAndProceeds() {
        engine()
        var answer = ""
        val handler = object : HttpAuthHandler() {
            override fun proceed(user: String, password: String) { answer = "$user:$password" }
            override fun cancel() { answer = "cancel" }
        }
        val client = shadowOf(view).webViewClient
        client.onReceivedHttpAuthRequest(view, handler, "example.com", "Staff")
        val fields = shadowOf(dialog()).view as LinearLayout
        assertEquals("ann", (fields.getChildAt(0) as EditText).text.toString())
        assertEquals("pw", (fields.getChildAt(1) as EditText).text.toString())
        assertTrue((fields.getChildAt(1) as EditText).transformationMethod is PasswordTransformationMethod)
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so the check holds whatever
        // variation flags the field also carries.
        assertEquals(InputType.TYPE_CLASS_TEXT, (fields.getChildAt(1) as EditText).inputType and InputType.TYPE_MASK_CLASS)
        (fields.getChildAt(0) as EditText).setText("bob")
        // OK passes the edited user "bob" and the prefilled "pw" to proceed and stores them under
        // "example.com/Staff".
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("bob:pw", answer)
        assertEquals(listOf("bob", "pw"), saved["example.com/Staff"]!!.toList())

        client.onReceivedHttpAuthRequest(view, handler, "example.com", "Staff")
        click(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("cancel", answer)
    }

    @Test
    fun certificateErrorGoesBackOrLoadsTheSiteMarkedNotSecure() {
        visit("https://example.com/")
        visit("https://example.com/next")
        var answer = ""
        val handler = object : SslErrorHandler() {
            override fun proceed() { answer = "proceed" }
            override fun cancel() { answer = "cancel" }
        }
        val error = SslError(SslError.SSL_EXPIRED, SslCertificate("bad.example", "CA", Date(0), Date(1)), "https://bad.example/")
        val client = shadowOf(view).webViewClient
        client.onReceivedSslError(view, handler, error)
        assertTrue(shadowOf(dialog()).message.contains("The certificate has expired"))
        // The positive button goes back: the handler is cancelled and the tab stays.
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("cancel", answer)
        assertEquals(1, PageHost.tabTitles(activity).size)
        activity.findViewById<View>(R.id.new_tab).performClick()
        val fresh = activity.tabs.activeWebView
        // A new tab has no history, so the same choice closes it and the count returns to one.
        shadowOf(fresh).webViewClient.onReceivedSslError(fresh, handler, error)
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(1, PageHost.tabTitles(activity).size)

        // The negative button loads the site anyway: the handler proceeds and the indicator shows
        // the not-secure icon.
        client.onReceivedSslError(view, handler, error)
        click(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("proceed", answer)
        assertEquals(R.drawable.ic_not_secure, shadowOf(activity.securityIndicator.drawable).createdFromResId)
    }

    @Test
    fun indicatorUpgradesHttpAndShowsTheCertificateOnHttps() {
        visit("http://example.com/")
        activity.securityIndicator.performClick()
        assertEquals("https://example.com/", PageHost.loading(view))

        val from = Date(0)
        // The certificate is valid from the epoch until now. The dialog is expected to show only
        // the O parts of the distinguished names, "Trust CA" and "Example".
        engine(SslCertificate("CN=example.com, O=Example", "O=Trust CA", from, Date()))
        visit("https://example.com/")
        assertEquals(R.drawable.ic_secure, shadowOf(activity.securityIndicator.drawable).createdFromResId)
        activity.securityIndicator.performClick()
        val text = shadowOf(dialog()).message.toString()
        assertTrue(text, text.contains("Issued by Trust CA to Example"))
        assertTrue(text.contains(DateFormat.getDateInstance(DateFormat.MEDIUM).format(from)))
    }
}
