/*
 * Handles a tap on a popup menu item by dismissing the activity's menu popup, if one is showing,
 * and then handing the item's text view to the callback.
 */
package com.obvavik.peregrine

import android.view.View
import android.widget.TextView

class PopupItemClickListener(private val textView: TextView,
                             private val activity: MainActivity,
                             private val iconAndLabel: Array<Int?>,
                             private val callback: (TextView) -> Unit,
                             private val disabled: Boolean) : View.OnClickListener {
    override fun onClick(view: View) {
        // When menuPopup is null, only the callback runs.
        activity.menuPopup?.dismiss()
        callback.invoke(textView)
    }
}
