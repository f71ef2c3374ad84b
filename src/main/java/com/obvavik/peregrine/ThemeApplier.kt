/*
 * Tints any view based on whether ColorUtils judges the color index dark, with no views excluded.
 */
package com.obvavik.peregrine

import android.view.View
import com.obvavik.peregrine.url.ColorUtils
import com.obvavik.peregrine.url.ViewTinter

class ThemeApplier(private val colorIndex: Int) : (View) -> Unit {

    override fun invoke(view: View) {
        applyStyle(view)
    }

    fun applyStyle(view: View) {
        ViewTinter.instance.tintView(view, ColorUtils.instance.isDark(colorIndex))
    }
}
