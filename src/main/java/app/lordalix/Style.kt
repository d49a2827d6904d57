/*
 * Shared dark-theme colours and a helper that builds rounded backgrounds scaled by screen density.
 */
package app.lordalix

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable

/** Shared colours and rounded background drawables. */
internal object Style {
    val page = Color.rgb(16, 16, 20)
    val card = Color.rgb(30, 31, 37)
    val red = Color.rgb(229, 9, 20)
    val focus = Color.rgb(175, 25, 45)

    fun bg(context: Context, color: Int, stroke: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            // The radius is 10 dp, for example 25 px at density 2.5.
            cornerRadius = 10 * context.resources.displayMetrics.density
            // A stroke colour of 0 means no border. Otherwise the border is 2 dp, truncated to
            // whole pixels.
            if (stroke != 0) {
                setStroke((2 * context.resources.displayMetrics.density).toInt(), stroke)
            }
        }
}
