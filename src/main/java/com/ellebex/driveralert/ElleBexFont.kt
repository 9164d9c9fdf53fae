package com.ellebex.driveralert

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Puts the app's font (assets/fonts/ElleBexFont.ttf) on every TextView under a view, keeping the
 * bold or italic style that the code set.
 */
object ElleBexFont {
    private var font: Typeface? = null

    fun apply(view: View) {
        if (view is TextView) {
            val typeface = font ?: Typeface.createFromAsset(view.context.assets, "fonts/ElleBexFont.ttf").also { font = it }
            view.setTypeface(typeface, view.typeface?.style ?: Typeface.NORMAL)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) apply(view.getChildAt(i))
    }
}
