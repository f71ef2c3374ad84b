/*
 * Per-tab action that clears a tab's web view cache, including files on disk.
 */
package com.obvavik.peregrine

import com.obvavik.peregrine.tabs.TabView

object CacheClearer : (TabView) -> Unit {

    override fun invoke(tab: TabView) {
        clearCache(tab)
    }

    fun clearCache(tab: TabView) {
        tab.webView.clearCache(true)
    }
}
