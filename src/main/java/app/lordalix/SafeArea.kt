package app.lordalix

import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.WindowInsets

object SafeArea {
    /** Android-reported display-cutout rectangle (left, top, right, bottom), in pixels.
     *  Empty on API < 28 or when the display reports no cutout. */
    fun cutout(insets: WindowInsets): Rect {
        if (Build.VERSION.SDK_INT >= 30) {
            // API 30+ reads the cutout through typed insets.
            val i = insets.getInsets(WindowInsets.Type.displayCutout())
            return Rect(i.left, i.top, i.right, i.bottom)
        }
        if (Build.VERSION.SDK_INT >= 28) {
            val c = insets.displayCutout ?: return Rect()
            return Rect(c.safeInsetLeft, c.safeInsetTop, c.safeInsetRight, c.safeInsetBottom)
        }
        return Rect()
    }
    /** Adds the cutout insets to the view's original padding whenever insets are applied. */
    fun apply(view: View) {
        // The base padding is captured once, so repeated inset passes add the cutout to the
        // original padding and do not stack.
        val baseL = view.paddingLeft; val baseT = view.paddingTop
        val baseR = view.paddingRight; val baseB = view.paddingBottom
        view.setOnApplyWindowInsetsListener { v: View, insets: WindowInsets ->
            val c = cutout(insets)
            v.setPadding(baseL + c.left, baseT + c.top, baseR + c.right, baseB + c.bottom)
            // Insets are returned unconsumed, so children still receive them.
            insets
        }
        // Requests a pass so the padding applies even if insets were already dispatched.
        view.requestApplyInsets()
    }
}
