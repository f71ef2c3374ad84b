/*
 * Per-tab action that tints only the tab's title view, based on whether ColorUtils judges the
 * color index dark.
 */
package com.obvavik.peregrine

import com.obvavik.peregrine.tabs.TabView
import com.obvavik.peregrine.url.ColorUtils
import com.obvavik.peregrine.url.ViewTinter

class TabThemeApplier(private val colorIndex: Int) : (TabView) -> Unit {

    override fun invoke(tab: TabView) {
        applyStyle(tab)
    }

    fun applyStyle(tab: TabView) {
        ViewTinter.instance.tintView(tab.titleView, ColorUtils.instance.isDark(colorIndex))
    }
}
