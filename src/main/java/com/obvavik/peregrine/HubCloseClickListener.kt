/*
 * Closes the hub: it hides the layout, empties the hub item list, reapplies the activity's theme
 * colors and clears the hub's marked entries.
 */
package com.obvavik.peregrine

import android.view.View
import android.widget.LinearLayout
import com.obvavik.browse.R

class HubCloseClickListener(private val layout: LinearLayout,
                            private val builder: HubBuilder) : View.OnClickListener {
    override fun onClick(view: View) {
        layout.visibility = View.GONE
        builder.activity.hubView.findViewById<LinearLayout>(R.id.hubItems).removeAllViews()
        builder.activity.applyThemeColors()
        builder.activity.hub.clearMarkedEntries()
    }
}
