/*
 * Connects a PeregrineWebView's page callbacks to the app's UI: JavaScript dialogs, site
 * permission prompts, progress, titles, popup windows, tab closing and focus, fullscreen video and
 * file choosing. Work is handed to the view's manager and its activity, reached through
 * manager?.activityRef?.get(), so each such step quietly does nothing when either is gone.
 * Geolocation and web resource requests share showPermissionDialog, which wraps the platform
 * callback in a PermissionUtils.PermissionCallback. Answers that arrive later are parked on the
 * view: webPermissionCallback while Android asks for permissions, webFilePathCallback during file
 * choosing and webFullscreenCallback during fullscreen video.
 */
package com.obvavik.peregrine.web

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Message
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.obvavik.browse.R
import com.obvavik.peregrine.blocking.BrowserSettings
import com.obvavik.peregrine.url.BrowserUi
import com.obvavik.peregrine.url.PermissionUtils
import com.obvavik.peregrine.url.ViewTinter

import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL

/**
 * Holds the web view only weakly. Callbacks that read peregrineViewRef return early once the view
 * is collected, while the others cast the WebView argument to PeregrineWebView instead.
 */
class PeregrineChromeClient(peregrineView:
        java.lang.ref.WeakReference<PeregrineWebView>): WebChromeClient() {
    private val peregrineViewRef = peregrineView

    /**
     * Turns a yes/no dialog into onGranted or onDenied on permissionCallback. If the view is
     * already collected, no dialog is shown and the callback gets no answer from here.
     */
    private fun showPermissionDialog(origin: String, permissionCallback:
            PermissionUtils.PermissionCallback) {
        val peregrineView = peregrineViewRef.get() ?: return

        // Compares the whole permission array with each known set in order, so only an exact match
        // picks camera, mic or both. For example, an array equal to cameraPermissions gives
        // R.string.cam, and any array matching none of the three falls back to the location text.
        val dialogTextRes =
                if (permissionCallback.permissions.contentEquals(
                PermissionUtils.instance.cameraAndAudioPermissions)) R.string.micAndCam
                else if (permissionCallback.permissions.contentEquals(
                PermissionUtils.instance.cameraPermissions)) R.string.cam
                else if (permissionCallback.permissions.contentEquals(
                PermissionUtils.instance.audioPermissions)) R.string.mic
                else R.string.location
        try {
            // Only the host of the origin is shown, in bold. If the origin cannot be parsed, no
            // dialog appears and the request is denied.
            BrowserUi.instance.createDialogBuilder(peregrineView.context)
                    .setMessage(Html.fromHtml(peregrineView.resources.getString(
                    R.string.permission, "<b>${URL(origin).host}</b>",
                    peregrineView.resources.getString(dialogTextRes))))
                    .setPositiveButton(R.string.yes, object:
                            DialogInterface.OnClickListener {
                        // On API 23 and above with permissions still missing, this does not answer
                        // the callback. It is left on the view for whatever handles the result of
                        // request code 1. Below API 23, permissions are granted at install time,
                        // so onGranted is called at once.
                        override fun onClick(dialog: DialogInterface?,
                                which: Int) {
                            // Ask Android for the permissions first unless
                            // the app already holds them
                            if (!PermissionUtils.instance.hasPermissions(
                                    peregrineView.context, permissionCallback.
                                    permissions) && Build.VERSION.SDK_INT >=
                                    Build.VERSION_CODES.M) {
                                // Stored before the system request is started, so it is already in
                                // place when the request result is delivered.
                                peregrineView.webPermissionCallback = (
                                        permissionCallback)
                                peregrineView.manager?.activityRef?.get()?.
                                        requestPermissions(permissionCallback.
                                        permissions, 1)
                            } else permissionCallback.onGranted()
                        }
                    }).setNegativeButton(R.string.no, object:
                            DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?,
                                which: Int) {
                            permissionCallback.onDenied()
                        }
                    }).setOnCancelListener(object: DialogInterface.
                            OnCancelListener {
                        // Dismissing with back or an outside touch counts as a denial, so a
                        // dismissed dialog still answers the page.
                        override fun onCancel(dialog: DialogInterface?) {
                            permissionCallback.onDenied()
                        }
                    }).create().show()
        } catch (exception: MalformedURLException) {
            permissionCallback.onDenied()
        }
    }

    /**
     * Closing is passed to the manager by the view's id. The cast assumes every window given to
     * this client is a PeregrineWebView.
     */
    override fun onCloseWindow(view: WebView) {
        val peregrineView = view as PeregrineWebView
        peregrineView.manager?.onCloseTab(peregrineView.id)
    }

    /**
     * The manager sees non-empty messages first. Only when it does not return true, including when
     * there is no manager, is the message added to the view's console list. Empty messages are
     * dropped. The method returns true, marking the message as handled, in every case except a
     * collected view.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage):
            Boolean {
        val peregrineView = peregrineViewRef.get() ?: return false
        if (consoleMessage.message().isNotEmpty()) {
            if (peregrineView.manager?.handleConsoleMessage(peregrineView,
                    consoleMessage) == true) return true
            peregrineView.console.add(consoleMessage)
        }
        return true
    }

    /**
     * Only popups opened by a user gesture get a window. The window is a throwaway WebView whose
     * first loaded URL is sent to the manager with "noChecks:" prefixed, after which the throwaway
     * view is destroyed. Returning false, either with no gesture or with no manager, tells WebView
     * that no window was created.
     */
    override fun onCreateWindow(view: WebView, isDialog: Boolean,
            isUserGesture: Boolean, resultMsg: Message): Boolean {
        if (isUserGesture) {
            val peregrineView = view as PeregrineWebView
            val manager = peregrineView.manager ?: return false
            // Read now and captured, so the popup's navigation uses the opener's private mode as
            // it was when the popup opened.
            val isPrivate = peregrineView.privateModeEnabled
            val newView = WebView(peregrineView.context)
            newView.webViewClient = object: WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?,
                        request: WebResourceRequest?): Boolean {
                    // A URL u becomes onNavigate("noChecks:u", false, isPrivate). If the request
                    // or its URL is null, nothing is sent and the view is not destroyed.
                    request?.url?.toString()?.let {
                        manager.onNavigate("noChecks:$it", false,
                                isPrivate)
                        view?.destroy()
                    }
                    return false
                }
            }
            // A plain WebChromeClient, so the throwaway view never shows this class's dialogs or
            // progress.
            newView.webChromeClient = WebChromeClient()
            (resultMsg.obj as WebView.WebViewTransport).webView = newView
            // WebView finishes creating the window only when the message is sent. It must come
            // after the transport holds the new view.
            resultMsg.sendToTarget()
            return isUserGesture
        }
        return isUserGesture
    }

    /**
     * On grant the origin is allowed and retained (third argument true). On denial it is neither
     * allowed nor retained, so the same site can prompt again later.
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String,
            callback: GeolocationPermissions.Callback) {
        showPermissionDialog(origin, object: PermissionUtils.
                PermissionCallback {
            override fun getPermissions() = PermissionUtils.instance.locationPermissions

            override fun onGranted() {
                callback.invoke(origin, true, true)
            }

            override fun onDenied() {
                callback.invoke(origin, false, false)
            }
        })
    }

    /**
     * Goes through the weak reference, so leaving fullscreen does nothing if the view is gone.
     */
    override fun onHideCustomView() {
        peregrineViewRef.get()?.setFullscreenMode(false)
    }

    /**
     * Returning true tells WebView this client shows the dialog. The script waits until OK
     * confirms or a dismissal cancels.
     */
    override fun onJsAlert(view: WebView, url: String, message: String,
            result: JsResult): Boolean {
        BrowserUi.instance.createDialogBuilder(view.context).setMessage(message).
                setPositiveButton(android.R.string.ok, object:
                        DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?,
                            which: Int) {
                        result.confirm()
                    }
                }).setOnCancelListener(object: DialogInterface.
                OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                result.cancel()
            }
        }).create().show()
        return true
    }

    /**
     * Yes lets the page unload. No and dismissal both cancel, which keeps the user on the page.
     */
    override fun onJsBeforeUnload(view: WebView, url: String, message: String,
            result: JsResult): Boolean {
        BrowserUi.instance.createDialogBuilder(view.context).setTitle(R.string.
                leavePage).setMessage(message).setPositiveButton(R.string.yes,
                object: DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                result.confirm()
            }
        }).setNegativeButton(R.string.no, object: DialogInterface.
                OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                result.cancel()
            }
        }).setOnCancelListener(object: DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                result.cancel()
            }
        }).create().show()
        return true
    }

    /**
     * OK makes the script's confirm() return true. Cancel and dismissal make it return false.
     */
    override fun onJsConfirm(view: WebView, url: String, message: String,
            result: JsResult): Boolean {
        BrowserUi.instance.createDialogBuilder(view.context).setMessage(message).
                setPositiveButton(android.R.string.ok, object:
                        DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?,
                            which: Int) {
                        result.confirm()
                    }
                }).setNegativeButton(android.R.string.cancel, object:
                        DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?,
                            which: Int) {
                        result.cancel()
                    }
                }).setOnCancelListener(object: DialogInterface.
                OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                result.cancel()
            }
        }).create().show()
        return true
    }

    /**
     * The field starts with defaultValue. OK returns the field's current text, which can be empty,
     * and Cancel or dismissal makes the script's prompt() return null.
     */
    override fun onJsPrompt(view: WebView, url: String, message: String,
            defaultValue: String, result: JsPromptResult): Boolean {
        val input = EditText(view.context)

        // Change color if on night mode
        val nightMode = BrowserSettings(WeakReference(view.context)).
                isNightTime()
        // tintView styles the field for night or day. In day mode the background's filter is then
        // replaced by a fixed color.
        ViewTinter.instance.tintView(input, nightMode)
        if (!nightMode) {
            // Cleared first so the fixed color filter is the only one left on the background.
            input.background?.clearColorFilter()
            input.background?.setColorFilter(0xFF009688.toInt(), PorterDuff.
                    Mode.SRC_ATOP)
        }

        input.setText(defaultValue)
        BrowserUi.instance.createDialogBuilder(view.context).setMessage(message).
                setView(input).setPositiveButton(android.R.string.ok, object:
                        DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?,
                            which: Int) {
                        result.confirm(input.text.toString())
                    }
                }).setNegativeButton(android.R.string.cancel, object:
                        DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?,
                            which: Int) {
                        result.cancel()
                    }
                }).setOnCancelListener(object: DialogInterface.
                OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                result.cancel()
            }
        }).create().show()

        return true
    }

    /**
     * mapWebPermissions turns the requested web resources into Android permission names for the
     * dialog.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        val permissionStrings = PermissionUtils.instance.mapWebPermissions(request.
                resources)

        if (permissionStrings != null) {
            // The requested resources have matching Android permissions
            showPermissionDialog(request.origin.toString(), object:
                    PermissionUtils.PermissionCallback {
                override fun getPermissions() = permissionStrings

                override fun onGranted() {
                    // Grants every resource the page asked for, the same array that was mapped
                    // above.
                    request.grant(request.resources)
                }

                override fun onDenied() {
                    request.deny()
                }
            })
        }
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        val peregrineView = view as PeregrineWebView
        // Any progress below 100 marks the view as loading.
        peregrineView.isLoading = newProgress < 100

        // Only the visible tab drives the shared progress bar. For example, 40 shows the bar at
        // 40, and 100 hides it.
        if (peregrineView.isVisible) {
            val progressBar = peregrineView.manager?.activityRef?.get()?.
                    findViewById<ProgressBar>(R.id.progressBar)
            if (progressBar != null) {
                progressBar.progress = newProgress
                progressBar.visibility = if (newProgress < 100) View.VISIBLE
                        else View.GONE
            }
        }
    }

    override fun onReceivedTitle(view: WebView, title: String) {
        val peregrineView = view as PeregrineWebView
        // The title's arrival is reported as the page load, together with the view's current url.
        peregrineView.manager?.onPageLoaded(peregrineView, peregrineView.url,
                title)
    }

    override fun onRequestFocus(view: WebView) {
        val peregrineView = view as PeregrineWebView
        // A visible tab takes focus itself. A background tab only tells the manager its id.
        if (peregrineView.isVisible) view.requestFocus()
        else peregrineView.manager?.onFocusRequested(peregrineView.id)
    }

    /**
     * If the view is gone or not visible, the page's fullscreen request is refused at once with
     * onCustomViewHidden. Otherwise the app's own fullscreen mode is switched off first, and the
     * custom view fills the screen in black over the decor layout while windowView is hidden. The
     * callback is then kept on the view for leaving fullscreen later.
     */
    override fun onShowCustomView(view: View, callback:
            WebChromeClient.CustomViewCallback) {
        val peregrineView = peregrineViewRef.get()
        if (peregrineView == null || !peregrineView.isVisible) {
            callback.onCustomViewHidden()
            return
        }
        if (peregrineView.isFullscreen) peregrineView.setFullscreenMode(false)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.
                MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        view.setBackgroundColor(Color.BLACK)
        (view as FrameLayout).let {
            // Only the direct children are painted black. Deeper descendants keep their own
            // backgrounds.
            for (i in 0 until view.childCount) it.getChildAt(i).
                    setBackgroundColor(Color.BLACK)
        }
        // Marks the view with a fixed tag string so it can be found by tag.
        view.tag = "WebFullscreenView"
        @Suppress("DEPRECATION")
        view.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.
                SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.
                SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.
                SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.
                SYSTEM_UI_FLAG_FULLSCREEN
        // If the activity is gone, hiding windowView and adding the view are both skipped, but the
        // callback is still stored below.
        peregrineView.manager?.activityRef?.get()?.
                findViewById<LinearLayout>(R.id.windowView)?.visibility =
                View.GONE
        peregrineView.manager?.activityRef?.get()?.
                findViewById<RelativeLayout>(R.id.decorWindowView)?.
                addView(view)
        peregrineView.webFullscreenCallback = callback
    }

    /**
     * Only one chooser can be pending: an earlier callback is answered with null before the new
     * one is stored. The new callback waits on webFilePathCallback for the result of request code
     * 1. Returning true tells WebView this client owns the chooser.
     */
    override fun onShowFileChooser(view: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
        val peregrineView = view as PeregrineWebView
        peregrineView.webFilePathCallback?.onReceiveValue(null)
        peregrineView.webFilePathCallback = filePathCallback
        // If no activity can handle the chooser intent, or the activity is gone, the callback is
        // answered with null at once.
        try {
            // The throw also sends a missing manager down the catch path, which clears the stored
            // callback and answers null.
            peregrineView.manager?.activityRef?.get()?.
                    startActivityForResult(fileChooserParams.createIntent(), 1)
                    ?: throw ActivityNotFoundException()
        } catch (exception: ActivityNotFoundException) {
            peregrineView.webFilePathCallback = null
            filePathCallback.onReceiveValue(null)
        }
        return true
    }
}
