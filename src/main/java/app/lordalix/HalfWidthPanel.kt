/*
 * A vertical, always left-to-right LinearLayout. It always measures at exactly half the width its
 * parent offers (at least 1 px) and exactly the offered height, whatever the spec modes are.
 */
package app.lordalix

import android.content.Context
import android.widget.LinearLayout

class HalfWidthPanel(context: Context) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        layoutDirection = LAYOUT_DIRECTION_LTR
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            MeasureSpec.makeMeasureSpec((MeasureSpec.getSize(widthMeasureSpec) / 2).coerceAtLeast(1), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY),
        )
    }
}
