/*
 * Pairs a full-size web view with a fixed-width, single-line label that acts as the tab's button,
 * and switches the two together. A new tab starts hidden. show() and hide() toggle the web view's
 * visibility and resume or pause it, and set the label's background to clear or dim. highlight()
 * recolours only the label. setOnTapListener reports taps on the label, with a flag telling
 * whether the end icon was hit. remove() requires the label to be attached to a parent.
 */
package com.obvavik.peregrine.tabs

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.HorizontalScrollView
import android.widget.RelativeLayout
import android.widget.TextView

import com.obvavik.browse.R
import com.obvavik.peregrine.url.ColorUtils
import com.obvavik.peregrine.web.PeregrineWebView

import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL

class TabView(private var contextRef: WeakReference<Context>, url: String?, privateMode: Boolean) {
    val webView = PeregrineWebView(contextRef.get()).apply {
        layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        privateModeEnabled = privateMode
        loadWhenReady = url
    }
    val titleView = TextView(contextRef.get()).apply {
        layoutParams = ViewGroup.LayoutParams(resources.getDimensionPixelSize(R.dimen.tabWidth), MATCH_PARENT)
        id = View.generateViewId()
        gravity = Gravity.CENTER_VERTICAL
        maxLines = 1
        isSingleLine = true
        val padding = resources.getDimensionPixelOffset(R.dimen.tabPadding)
        setPaddingRelative(padding * 2, padding, padding * 2, padding)
        compoundDrawablePadding = padding
        // The private icon sits at the start only in private mode. The close icon sits at the end,
        // and the tap test in setOnTapListener relies on that position.
        setCompoundDrawablesRelativeWithIntrinsicBounds(if (privateMode) R.drawable.ic_private else 0, 0, R.drawable.ic_close, 0)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.tabFontSize).toFloat())
    }

    init {
        // Runs after both property initializers, so hide() finds both views built.
        hide()
    }

    fun setOnTapListener(listener: (closeTap: Int) -> Unit) {
        val detector = GestureDetector(contextRef.get(), object : GestureDetector.SimpleOnGestureListener() {
            // Returning true here lets GestureDetector keep following the gesture and call
            // onSingleTapUp.
            override fun onDown(event: MotionEvent) = true

            override fun onSingleTapUp(event: MotionEvent): Boolean {
                // 1 when the tap lands on the close icon at the end of the tab
                listener.invoke(if (event.rawX + (titleView.parent.parent as HorizontalScrollView).scrollX >= titleView.right - titleView.totalPaddingEnd) 1 else 0)
                return super.onSingleTapUp(event)
            }
        })
        // Returns the detector's result, so the label consumes the touches it handles.
        titleView.setOnTouchListener { v, event -> detector.onTouchEvent(event) }
    }

    fun setTitle(title: String) {
        // An empty title falls back to the page host, or to the whole URL if it can't be parsed.
        titleView.text = title.ifEmpty { try { URL(webView.url).host } catch (e: MalformedURLException) { webView.url } }
    }

    val isVisible: Boolean
        get() = webView.visibility != View.GONE

    fun remove() {
        hide()
        (titleView.parent as ViewGroup).removeView(titleView)
        webView.destroy()
    }

    fun hide() {
        webView.visibility = View.GONE
        // Translucent black marks a background tab, and show() resets it.
        titleView.setBackgroundColor(ColorUtils.instance.withAlpha(0x45, Color.BLACK))
        webView.onPause()
    }

    fun show() {
        webView.visibility = View.VISIBLE
        titleView.setBackgroundColor(Color.TRANSPARENT)
        webView.onResume()
    }

    fun highlight() {
        // This colour stays until the next show() or hide() call sets the background again.
        titleView.setBackgroundColor(0xFFFF9800.toInt())
    }
}
