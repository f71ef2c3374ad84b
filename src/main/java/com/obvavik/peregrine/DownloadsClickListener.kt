/*
 * Click handler that opens the hub section stored under the downloads key in the activity.
 */
package com.obvavik.peregrine

import android.view.View
import com.obvavik.peregrine.blocking.BrowseStore

class DownloadsClickListener(private val builder: HubBuilder): View.OnClickListener {
    override fun onClick(view: View) {
        builder.activity.showHubSection(BrowseStore.downloadsKey)
    }
}
