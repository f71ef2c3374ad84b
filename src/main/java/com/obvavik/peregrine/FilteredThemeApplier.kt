/*
 * Tints a view from whether ColorUtils judges the color index dark, as ThemeApplier does, but
 * leaves three toolbar views alone.
 */
package com.obvavik.peregrine

import android.view.View
import com.obvavik.browse.R
import com.obvavik.peregrine.url.ColorUtils
import com.obvavik.peregrine.url.ViewTinter

class FilteredThemeApplier(private val colorIndex: Int) : (View) -> Unit {

    override fun invoke(view: View) {
        applyStyle(view)
    }

    fun applyStyle(view: View) {
        // The security indicator, title and URL views return early, so they keep whatever tint
        // they already have.
        if (view.id == R.id.securityIndicator || view.id == R.id.titleView || view.id == R.id.urlView) {
            return
        }
        ViewTinter.instance.tintView(view, ColorUtils.instance.isDark(colorIndex))
    }
}
