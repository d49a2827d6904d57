/*
 * Custom measuring for the header row. On every pass, the tagged group selector and search field
 * are reset to their preferred widths. The row then adds up the widths of the visible, unweighted
 * children plus padding and margins. If that total exceeds the available width, it shrinks the
 * group selector first and the search field second, each only down to its floor. Finally
 * LinearLayout measures with the adjusted params. Because the reset happens on each pass, the two
 * views grow back when space returns.
 */
package app.lordalix

import android.content.Context
import android.view.View
import android.widget.LinearLayout

/**
 * Horizontal row that shrinks the group selector and the search field when the children don't fit.
 */
class VodHeaderRow(context: Context) : LinearLayout(context) {
    private val d = resources.displayMetrics.density

    init {
        orientation = HORIZONTAL
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val groupView = findViewWithTag<View>("vod-group-selector")
        val searchView = findViewWithTag<View>("vod-shared-search")
        // These literals are the same values as VodTopBar's GROUP_SELECTOR_DP, SEARCH_FIELD_DP and
        // their minimums, but they are not linked to them, so a change must be made in both
        // places.
        val preferredGroup = (190 * d).toInt()
        val preferredSearch = (170 * d).toInt()
        groupView?.layoutParams?.width = preferredGroup
        searchView?.layoutParams?.width = preferredSearch

        // An UNSPECIFIED width has no limit to fit into, so no shrinking is attempted in that
        // case.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && availableWidth > 0) {
            var measured = paddingLeft + paddingRight
            val childWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                if (child.visibility == GONE) continue
                val params = child.layoutParams as LayoutParams
                // Weighted children only take leftover space, so they do not count toward the
                // required width.
                if (params.weight > 0f) continue
                // An explicit positive width is used as-is, which includes the two widths just
                // reset above. MATCH_PARENT and WRAP_CONTENT children are measured for their
                // natural width.
                val width = if (params.width > 0) params.width else {
                    child.measure(childWidth, getChildMeasureSpec(heightMeasureSpec, 0, params.height))
                    child.measuredWidth
                }
                measured += width + params.leftMargin + params.rightMargin
            }

            // Example at density 1 with 400px available and 500px measured: overflow is 100. The
            // group shrinks by min(100, 94) = 94 to 96px, leaving 6. The search field then shrinks
            // to 164px.
            var overflow = measured - availableWidth
            if (overflow > 0 && groupView != null && groupView.visibility != GONE) {
                val reduction = minOf(overflow, preferredGroup - (96 * d).toInt()).coerceAtLeast(0)
                groupView.layoutParams.width = preferredGroup - reduction
                overflow -= reduction
            }
            if (overflow > 0 && searchView != null && searchView.visibility != GONE) {
                val reduction = minOf(overflow, preferredSearch - (110 * d).toInt()).coerceAtLeast(0)
                searchView.layoutParams.width = preferredSearch - reduction
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
