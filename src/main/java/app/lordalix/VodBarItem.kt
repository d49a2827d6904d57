/*
 * Builds one top-bar button whose look is made entirely in code. Its background capsule and bottom
 * mark change with focus, press and selection, and its text and icon tint is white unless idle.
 * The constructor sets text metrics, tint and padding, then installs the state list from states(),
 * which asks layer() for a fresh two-layer drawable for each state combination.
 */
package app.lordalix

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.widget.Button

/**
 * A single item in [VodTopBar]. One shared state list drives both the focus outline
 * (a hairline around the capsule) and the mark at the bottom (red when selected,
 * white when only focused or pressed). All sizing is derived from the display density.
 *
 * @param icon an optional drawable shown at the start of the label.
 * @param alwaysWhite keeps the text and icon white in every state and draws the label bold
 *   whenever its selection changes.
 */
class VodBarItem(
    context: Context,
    label: CharSequence,
    icon: Int?,
    private val alwaysWhite: Boolean = false
) : Button(context) {

    private val density = resources.displayMetrics.density

    /** Selected items are drawn bold; focus is state-list driven. */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        typeface = if (selected || alwaysWhite) Typeface.DEFAULT_BOLD else Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    /**
     * StateListDrawable uses the first entry whose states all match, so the two selected
     * combinations must come before the single-state entries; otherwise a focused, selected item
     * would get the white mark instead of red.
     */
    private fun states(): StateListDrawable {
        val result = StateListDrawable()
        result.addState(
            intArrayOf(android.R.attr.state_focused, android.R.attr.state_selected),
            layer(focused = true, selected = true)
        )
        result.addState(
            intArrayOf(android.R.attr.state_pressed, android.R.attr.state_selected),
            layer(focused = true, selected = true)
        )
        result.addState(intArrayOf(android.R.attr.state_focused), layer(focused = true, selected = false))
        // Pressed is drawn like focused, so touch input gets the same outline.
        result.addState(intArrayOf(android.R.attr.state_pressed), layer(focused = true, selected = false))
        result.addState(intArrayOf(android.R.attr.state_selected), layer(focused = false, selected = true))
        // The empty set matches anything, so it must stay last as the idle fallback.
        result.addState(intArrayOf(), layer(focused = false, selected = false))
        return result
    }

    private fun layer(focused: Boolean, selected: Boolean): LayerDrawable {
        // Mark height is 2.5 dp floored at 2 px: density 1.5 gives 3.75, truncated to 3 px;
        // density 0.75 gives 1 px, raised to 2.
        val markHeight = (2.5f * density).toInt().coerceAtLeast(2)
        val background = GradientDrawable().apply {
            setColor(if (focused) Color.argb(38, 255, 255, 255) else Color.TRANSPARENT)
            cornerRadius = 4 * density
            if (focused) setStroke((1 * density).toInt().coerceAtLeast(1), Color.argb(90, 255, 255, 255))
        }
        val mark = GradientDrawable().apply {
            setColor(when {
                selected -> VodTopBar.RED
                focused -> Color.WHITE
                else -> Color.TRANSPARENT
            })
            cornerRadius = markHeight.toFloat()
        }
        val sideInset = (3 * density).toInt()
        return LayerDrawable(arrayOf(background, mark)).apply {
            // The background stops markHeight above the bottom, so the capsule never overlaps the
            // mark.
            setLayerInset(0, 0, 0, 0, markHeight)
            setLayerInset(1, sideInset, 0, sideInset, 0)
            // A fixed height with bottom gravity pins the mark to the last markHeight pixels,
            // inset 3 dp from each side.
            setLayerHeight(1, markHeight)
            setLayerGravity(1, Gravity.BOTTOM)
        }
    }

    init {
        setText(label)
        isAllCaps = false
        includeFontPadding = false
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
        // Without the default animator and elevation the button does not lift or cast a shadow
        // when pressed.
        stateListAnimator = null
        elevation = 0f
        letterSpacing = 0.04f
        minWidth = 0
        minimumWidth = 0
        minHeight = 0
        minimumHeight = 0
        textSize = 10.5f
        gravity = Gravity.CENTER

        // Only the empty state set, reached when none of selected, focused or pressed hold, gets
        // VodTopBar.IDLE.
        val tint = if (alwaysWhite) ColorStateList.valueOf(Color.WHITE) else ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_selected),
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ),
            intArrayOf(Color.WHITE, Color.WHITE, Color.WHITE, VodTopBar.IDLE)
        )
        setTextColor(tint)
        if (icon != null) {
            val size = (13 * density).toInt()
            // mutate() keeps the tint off other users of the same resource; bounds are set by hand
            // because this setter does not size the drawable.
            setCompoundDrawablesRelative(context.getDrawable(icon)?.mutate()?.apply { setBounds(0, 0, size, size) }, null, null, null)
            compoundDrawablePadding = (5 * density).toInt()
            compoundDrawableTintList = tint
        }
        // The extra 3 dp of bottom padding lifts the label clear of the mark.
        setPadding((4 * density).toInt(), 0, (4 * density).toInt(), (3 * density).toInt())
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        background = states()
    }
}
