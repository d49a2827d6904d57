/*
 * Vertical container with a forced left-to-right layout that pads its top and paints the bar color
 * behind its first child.
 */
package app.lordalix

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.widget.LinearLayout

class LiveBrowserFrame(context: Context) : LinearLayout(context) {
    var safeTopInset = 0
    var safeBottomInset = 0
    private val barPaint = Paint().apply { color = VodTopBar.BAR_BG }

    init {
        orientation = VERTICAL
        layoutDirection = LAYOUT_DIRECTION_LTR
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, a 1080 px height adds 16 px to safeTopInset.
        val desired = safeTopInset + (MeasureSpec.getSize(heightMeasureSpec) * 0.015f).toInt()
        // setPadding requests a new layout, so it runs only when the values actually change.
        if (paddingTop != desired || paddingBottom != safeBottomInset) {
            setPadding(0, desired, 0, safeBottomInset)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun dispatchDraw(canvas: Canvas) {
        val header = getChildAt(0)?.takeIf { it.visibility == View.VISIBLE && it.bottom > 0 }
        if (header != null) {
            // Drawn before the children, from the top edge through the header's bottom, so the top
            // padding shares the bar color.
            canvas.drawRect(0f, 0f, width.toFloat(), header.bottom.toFloat(), barPaint)
        }
        super.dispatchDraw(canvas)
    }
}
