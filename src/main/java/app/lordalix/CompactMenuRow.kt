/*
 * Lays out one horizontal row of menu labels and, on every measure pass, shrinks their text and
 * start icons so all the labels fit the row width. The direction is forced to left-to-right, and
 * each added TextView is made single-line and centered. onMeasure then picks one shared text size
 * no larger than maximumTextSp. With fitByText false, every label must fit an equal share of the
 * width; with it true, the labels' total width must fit and each cell's width follows its label's
 * measured width.
 */
package app.lordalix

import android.content.Context
import android.graphics.Paint
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.min

class CompactMenuRow(context: Context) : LinearLayout(context) {
    var fitByText = false
    var maximumTextSp = 11f

    init {
        orientation = HORIZONTAL
        layoutDirection = LAYOUT_DIRECTION_LTR
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        (child as? TextView)?.apply {
            isSingleLine = true
            gravity = Gravity.CENTER
            includeFontPadding = false
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val available = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        if (available > 0 && childCount > 0) {
            val density = resources.displayMetrics.density
            // Example at density 2 with 600 px available and four labels: cellWidth is 150,
            // childPadding and gap are 4, iconSize is min(24, 27) = 24, and widthBudget is 150 - 8
            // - 24 - 4 = 114.
            val cellWidth = available /childCount.toFloat()
            val childPadding = (2 * density).toInt()
            val gap = childPadding
            val iconSize = (minOf(12 * density, cellWidth * .18f).toInt()).coerceAtLeast(1)
            val widthBudget = (cellWidth - childPadding * 2f - iconSize - gap).coerceAtLeast(1f)
            var textPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                maximumTextSp,
                resources.displayMetrics
            )
            fun requiredTextWidth(px: Float) = (0 until childCount).sumOf { index ->
                val text = getChildAt(index) as? TextView ?: return@sumOf 0.0
                Paint(text.paint).apply { this.textSize = px }
                    .measureText(text.text.toString()).toDouble()
            }.toFloat()

            val textCount = (0 until childCount).count { getChildAt(it) is TextView }
            val originalTextWidth = requiredTextWidth(textPx)
            // Same example: 600 - 4 * (8 + 24 + 4) = 456 px are left for all the label text
            // together.
            val textBudget = (available - textCount * (2 * childPadding + iconSize + gap)).coerceAtLeast(1)
            if (fitByText) {
                // A total text width of 570 px against 456 scales the size by 0.8; the size never
                // grows past the maximum.
                textPx *= min(1f, textBudget / originalTextWidth.coerceAtLeast(1f))
            } else {
                val baseTextPx = textPx
                for (index in 0 until childCount) {
                    val text = getChildAt(index) as? TextView ?: continue
                    val paint = Paint(text.paint).apply { textSize = baseTextPx }
                    val scale = min(
                        1f,
                        widthBudget / paint.measureText(text.text.toString()).coerceAtLeast(1f)
                    )
                    // The widest label decides: one that measures 190 px at the base size against
                    // a 114 px budget limits every label to 0.6 of that size.
                    textPx = min(textPx, baseTextPx * scale)
                }
            }
            val widths = (0 until childCount).map { index ->
                val text = getChildAt(index) as? TextView
                if (text == null) {
                    0f
                } else {
                    Paint(text.paint).apply { textSize = textPx }
                        .measureText(text.text.toString()) + childPadding * 2 + iconSize + gap
                }
            }
            // The leftover width is shared equally among the labels and is never negative. With
            // fitByText, each label's weight is its own width plus this share, so longer labels
            // get wider cells.
            val distributed = ((available - widths.sum()) / textCount.coerceAtLeast(1)).coerceAtLeast(0f)
            for (index in 0 until childCount) {
                val text = getChildAt(index) as? TextView ?: continue
                if (fitByText) {
                    (text.layoutParams as? LayoutParams)?.apply {
                        width = 0
                        weight = widths[index] + distributed
                        text.layoutParams = this
                    }
                }
                // Padding, text size, icon bounds and drawable padding are set only when they
                // differ, since these setters can request another layout pass from inside
                // measurement.
                if (
                    text.paddingLeft != childPadding ||
                    text.paddingRight != childPadding ||
                    text.paddingTop != 0 ||
                    text.paddingBottom != 0
                ) {
                    text.setPadding(childPadding, 0, childPadding, 0)
                }
                if (kotlin.math.abs(text.textSize - textPx) > .1f) {
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                }
                val drawables = text.compoundDrawablesRelative
                // Only the start drawable is resized to the square icon size; the other three are
                // passed back unchanged.
                drawables[0]?.let { icon ->
                    if (icon.bounds.width() != iconSize || icon.bounds.height() != iconSize) {
                        icon.setBounds(0, 0, iconSize, iconSize)
                        text.setCompoundDrawablesRelative(icon, drawables[1], drawables[2], drawables[3])
                    }
                }
                if (text.compoundDrawablePadding != gap) text.compoundDrawablePadding = gap
            }
        }
        // Runs last, so LinearLayout measures with the sizes and weights set above. With no width
        // or no children, the row is measured as it is.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
