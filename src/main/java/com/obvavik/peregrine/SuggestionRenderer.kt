/*
 * Receives values from the suggestion fetch. Each value becomes a single-line, tinted, clickable
 * TextView appended to the activity's suggestion list. The clear sentinel instead empties the list
 * and adds no row.
 */
package com.obvavik.peregrine

import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.obvavik.browse.R
import com.obvavik.peregrine.url.ViewTinter

class SuggestionRenderer(val watcher: SearchTextWatcher) : (Any) -> Unit {

    override fun invoke(suggestion: Any) {
        renderSuggestion(suggestion)
    }

    fun renderSuggestion(suggestion: Any) {
        // Sentinel value asking to clear the suggestion list
        if (suggestion == "suggestions.removeAllViews();") {
            this.watcher.activity.suggestions.removeAllViews(); return
        }
        val suggestions = this.watcher.activity.suggestions
        val textView = TextView(this.watcher.activity)
        // Rows fill the list's width at the fixed searchItemHeight, with searchPadding on the left
        // and right only.
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            textView.resources.getDimensionPixelSize(R.dimen.searchItemHeight))
        textView.setPadding(
            textView.resources.getDimensionPixelSize(R.dimen.searchPadding), 0,
            textView.resources.getDimensionPixelSize(R.dimen.searchPadding), 0)
        textView.gravity = Gravity.CENTER_VERTICAL
        textView.maxLines = 1
        textView.setSingleLine()
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // The tint follows the night-time preference, not a page color index as in the theme
        // appliers.
        ViewTinter.instance.tintView(textView, watcher.activity.preferences.isNightTime())
        // Any value other than the sentinel must be a String, or this cast throws
        // ClassCastException.
        textView.text = suggestion as String
        // On tap the listener reads the text back from this view.
        textView.setOnClickListener(SuggestionClickListener(textView, this, suggestion))
        suggestions.addView(textView)
    }
}
