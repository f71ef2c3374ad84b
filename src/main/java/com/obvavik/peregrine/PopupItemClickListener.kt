package com.obvavik.peregrine

import android.view.View
import android.widget.PopupWindow
import android.widget.TextView

class PopupItemClickListener(private val textView: TextView,
                             private val activity: MainActivity,
                             private val integers: Array<Int?>,
                             private val callback: (TextView) -> Unit,
                             private val flag: Boolean) : View.OnClickListener {
    override fun onClick(view: View) {
        val window: PopupWindow? = activity.menuPopup
        // The menu popup may be null; close it if present before running the callback.
        window?.dismiss()
        callback.invoke(textView)
    }
}
