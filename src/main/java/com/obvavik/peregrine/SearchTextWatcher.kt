/*
 * Watches the search field. After each edit it cancels any running suggestion fetch, then either
 * clears the suggestion list or starts a new FetchTask whose results go to a SuggestionRenderer.
 */
package com.obvavik.peregrine

import android.os.AsyncTask
import android.text.Editable
import android.text.TextWatcher
import com.obvavik.peregrine.b.FetchTask

class SearchTextWatcher internal constructor(val activity: MainActivity) : TextWatcher {
    /**
     * The most recent fetch, kept so the next edit can cancel it.
     */
    private var suggestionTask: AsyncTask<String?, Void?, Any?>? = null

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable) {

        if (suggestionTask != null) {
            suggestionTask!!.cancel(true)
        }
        // The list is cleared for text of three characters or fewer, for the release-page prefix
        // and while the active tab is private. For example, "abc" clears the list and "abcd"
        // fetches.
        if (activity.et.text.toString().length == 0 ||
            activity.et.text.length<=3 ||
            activity.et.text.toString().startsWith("https://browser.example/release/") ||
            activity.tabs.activeWebView.privateModeEnabled) {
            activity.suggestions.removeAllViews()
        } else {
            // Runs on the shared thread pool rather than the serial default executor, with the
            // current text as the only argument.
            suggestionTask = FetchTask(
                "suggestions",
                SuggestionRenderer(this)
            ).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                activity.et.text.toString()
            )
        }
    }
}
