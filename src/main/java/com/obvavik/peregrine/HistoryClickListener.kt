/*
 * Click handler that opens the hub section stored under the history key in the activity.
 */
package com.obvavik.peregrine

import android.view.View
import com.obvavik.peregrine.blocking.BrowseStore

class HistoryClickListener(private val builder: HubBuilder): View.OnClickListener {
    override fun onClick(view: View) {
        builder.activity.showHubSection(BrowseStore.historyKey)
    }
}
