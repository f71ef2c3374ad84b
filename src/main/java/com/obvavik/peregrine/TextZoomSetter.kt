/*
 * Sets a tab's web view text zoom, in percent, from the second entry of zoomValues.
 */
package com.obvavik.peregrine

import com.obvavik.peregrine.tabs.TabView

class TextZoomSetter(private val zoomValues: Array<String>) : (TabView) -> Unit {

    override fun invoke(tab: TabView) {
        applyTextZoom(tab)
    }

    fun applyTextZoom(tab: TabView) {
        tab.webView.settings.textZoom = Integer.parseInt(zoomValues[1])
    }
}
