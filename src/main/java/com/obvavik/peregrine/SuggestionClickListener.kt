/*
 * Loads a tapped suggestion's text through the activity's search loading, reaching the activity
 * through the renderer's watcher.
 */
package com.obvavik.peregrine

import android.view.View
import android.widget.TextView

class SuggestionClickListener(private val textView: TextView,
                              private val renderer: SuggestionRenderer,
                              private val suggestion: Any) : View.OnClickListener {
    override fun onClick(view: View) {
        renderer.watcher.activity.loadUrlFromSearch(textView.text.toString())
    }
}
