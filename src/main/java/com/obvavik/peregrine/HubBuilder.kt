/*
 * Builds the hub panel. The activity inflates the hub layout, then the close, bookmarks, downloads
 * and history icons get click listeners. Each listener holds this builder so it can reach the
 * activity.
 */
package com.obvavik.peregrine

import android.widget.ImageView
import android.widget.LinearLayout
import com.obvavik.browse.R

class HubBuilder(val activity: MainActivity) : () -> LinearLayout {

    override fun invoke(): LinearLayout {
        return buildHub()
    }

    fun buildHub(): LinearLayout {
        val layout = activity.inflateIntoDecor(R.layout.hub)
        // The close listener also gets the inflated layout, since it hides that layout itself.
        layout.findViewById<ImageView>(R.id.closeHub).setOnClickListener(HubCloseClickListener(layout, this))
        layout.findViewById<ImageView>(R.id.bookmarks).setOnClickListener(BookmarksClickListener(this))
        layout.findViewById<ImageView>(R.id.downloads).setOnClickListener(DownloadsClickListener(this))
        layout.findViewById<ImageView>(R.id.history).setOnClickListener(HistoryClickListener(this))
        return layout
    }
}
