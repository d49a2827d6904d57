package app.lordalix

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import kotlin.math.abs

// A horizontal row that lays out its LogoMenuButtons: caption-less
// buttons get a fixed icon cell, captioned ones share the rest equally,
// and all captions use one common text size.
class LogoMenuRow(context: Context) : LinearLayout(context) {

    init {
        orientation = HORIZONTAL
        // Forced LTR, so leftMargin gaps and the buttons' left padding stay on the same side in
        // RTL locales.
        layoutDirection = LAYOUT_DIRECTION_LTR
        // The row carries no background of its own.
        background = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val d = resources.displayMetrics.density
        val width = (View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(1)

        // Gap between cells: 8 dp, shrinking on narrow rows.
        val gap = (8f * d).toInt().coerceAtMost(width / (12 * childCount.coerceAtLeast(1)))

        // Children without a caption each take a fixed icon cell.
        val iconOnly = (0 until childCount).count { i ->
            (getChildAt(i) as? LogoMenuButton)?.text.isNullOrEmpty()
        }

        // Icon cell: a fixed width.
        val cell = (40f * d).toInt()

        // The rest goes to the captioned cells in equal parts; floor at 1
        // so a pathological width never divides by zero.
        val textW = ((width - gap * (childCount - 1) - iconOnly * cell) / (childCount - iconOnly).coerceAtLeast(1)).coerceAtLeast(1)

        // One font size for every caption: 10.5sp, shrunk so the widest
        // caption (measured bold) fits the room its cell leaves beside the
        // icon.
        var textSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10.5f, resources.displayMetrics)
        // Example: textW 200, density 2 gives 184 - 26 - 20 = 138 px available.
        val availableW = (textW * 0.92f - LogoMenuButton.iconSize(resources.displayMetrics.density, textW) - 10f * d).coerceAtLeast(1f)
        // Each caption gets the size that fits it, never larger than 10.5sp, and the smallest
        // wins. With no captioned buttons this is null and 10.5sp stays. Example: 21 px text,
        // widest caption 184 px, room 138 gives 15.75 px.
        val scale =
            rowOf { button ->
                val paint = Paint(button.paint).apply {
                    textSize = textSp
                    typeface = Typeface.DEFAULT_BOLD
                }
                // The floor of 1 avoids dividing by zero for a caption that measures empty.
                paint.measureText(button.text.toString()).coerceAtLeast(1f) }.fold(
                null as Float?,
                { smallest, text ->
                    val s = minOf(1f, availableW / text) * textSp
                    if (smallest == null) s else minOf(smallest, s)
                }
            )
        if (scale != null) textSp = scale

        val buttons = (0 until childCount).mapNotNull { getChildAt(it) as? LogoMenuButton }
        for ((slot, button) in buttons.withIndex()) { //assign the cells to the buttons
            val params = button.layoutParams as LinearLayout.LayoutParams
            val texted = button.text.isNotEmpty()
            // Captioned buttons are sized by weight, the rest by the icon cell.
            val width = if (texted) 0 else  cell
            val margin = if (slot == 0) 0 else gap
            val weight = if (texted) 1f else 0f
            // Layout params are reassigned only on change, since setting them requests layout and
            // this runs inside onMeasure.
            if (params.width != width || params.weight != weight || params.leftMargin != margin) {
                params.width = width; params.weight = weight; params.leftMargin = margin
                button.layoutParams = params
            }
            // The tolerance skips re-setting an equal size, which would also request layout.
            if (abs(button.textSize - textSp) > 0.1f) button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSp)
            // textW is an estimate. onSizeChanged refits with the real width.
            button.fitContents(if (texted) textW else cell)
        }
        // Measured last, so the weights and margins set above apply in this pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    // Applies `text` to every captioned button, in child order.
    private  fun rowOf(text: (LogoMenuButton) -> Float): List<Float> {
        val rowWidth: MutableList<Float> = mutableListOf()
        for (index in 0 until childCount) {
            val logoBtn = getChildAt(index) as? LogoMenuButton
            // Children that aren't LogoMenuButtons, and caption-less buttons, are skipped.
            if (!logoBtn?.text.isNullOrEmpty())
                rowWidth.add(text(logoBtn))
        }
        return  rowWidth.toList()
    }

    companion object {
        // Width of a caption-less button's cell, in dp.
        const val ICON_CELL_DP = 40
    }
}
