/*
 * Holds sizes and colours for the VOD section bar, builds the pill-shaped search background, and
 * draws the caret.
 */
package app.lordalix

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

/** Shared geometry, colours and glyph painting for the VOD section controls. */
object VodTopBar {
    const val HEIGHT_DP = 30
    val IDLE = LogoMenuButton.IDLE
    /**
     * The hex literal is a Long because it is beyond Int range, so toInt() is needed to get the
     * ARGB colour int.
     */
    val RED = 0xFFE3101E.toInt()
    val DIVIDER = Color.rgb(34, 35, 40)
    val BAR_BG = Color.argb(230, 0, 0, 0)

    const val TEXT_SP = 10.5f
    const val ICON_DP = 13
    const val SEARCH_FIELD_DP = 170
    /**
     * VodHeaderRow repeats these widths as literals rather than reading these constants.
     */
    const val GROUP_SELECTOR_DP = 190
    const val GROUP_SELECTOR_MIN_DP = 96
    const val SEARCH_MIN_DP = 110
    const val SEARCH_TEXT_SP = 10f
    const val UNDERLINE_DP = 2.5f

    fun groupLabel(name: String): CharSequence = name

    val SEARCH_FILL = Color.rgb(20, 21, 24)
    val SEARCH_STROKE = Color.rgb(51, 51, 58)

    fun searchBackground(context: Context, focused: Boolean) = GradientDrawable().apply {
        val d = context.resources.displayMetrics.density
        setColor(SEARCH_FILL)
        // This radius is far beyond half of the 30dp bar height, which rounds the ends fully into
        // a pill.
        cornerRadius = 100 * d
        // The coerceAtLeast(1) keeps the stroke from rounding down to 0px on screens with density
        // below 1. A focused field gets a white outline.
        setStroke((1 * d).toInt().coerceAtLeast(1), if (focused) Color.WHITE else SEARCH_STROKE)
    }

    /** Red dropdown caret. */
    class CaretDrawable(private val sizePx: Int) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 77, 88) }
        override fun draw(canvas: Canvas) {
            val bounds = bounds
            val width = bounds.width().toFloat()
            // The triangle spans the full bounds width and is 55% as tall, centred vertically. For
            // a 13px square, that gives a height of 7.15 and a top offset of about 2.9px.
            val height = width * 0.55f
            val top = bounds.top + (bounds.height() - height) / 2f
            val path = Path().apply {
                moveTo(bounds.left.toFloat(), top)
                lineTo(bounds.right.toFloat(), top)
                lineTo(bounds.left + width / 2f, top + height)
                close()
            }
            canvas.drawPath(path, paint)
        }
        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
        /**
         * Only the tint's default colour is used, so state-specific colours are ignored. A null
         * tint keeps the current colour.
         */
        override fun setTintList(tint: ColorStateList?) { paint.color = tint?.defaultColor ?: paint.color; invalidateSelf() }
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
        override fun getIntrinsicWidth() = sizePx
        override fun getIntrinsicHeight() = sizePx
    }
}
