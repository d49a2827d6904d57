package app.lordalix

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.widget.Button
import kotlin.math.min

// A menu entry: an optional icon at the start and a single-line caption,
// over a state-dependent glass background with an underline.
// Deliberately without the platform button's background, state animator,
// elevation and minimum size.
class LogoMenuButton(context: Context) : Button(context) {

    init {
        background = null
        stateListAnimator = null
        elevation = 0f
        isAllCaps = false
        includeFontPadding = false
        isSingleLine = true
        // Left-aligned and vertically centered.
        gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
        letterSpacing = 0.04f
        // Text and icon are white when selected, focused or pressed, and
        // grey at rest.
        val palette = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_selected),
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(),
            ),
            intArrayOf(
                Color.WHITE,
                Color.WHITE,
                Color.WHITE,
                IDLE,
            ),
        )
        // ColorStateList uses the first matching state set, so the empty set must stay last as the
        // fallback.
        setTextColor(palette)
        // The start icon takes the same colours as the caption.
        compoundDrawableTintList = palette
        // No minimum size and no padding until fitContents sizes it.
        minWidth = 0
        minimumWidth = 0
        minHeight = 0
        minimumHeight = 0
        setPadding(0, 0, 0, 0)
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // Selection changes the caption's width. LogoMenuRow sizes text measured bold so selected
        // captions still fit.
        typeface = if (selected) Typeface.DEFAULT_BOLD
        else Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    // Sizes the icon and gap for a cell `cell` px wide and centers icon
    // and caption as one block horizontally, leaving a small bottom
    // padding for the underline.
    fun fitContents(cell: Int) {
        val d = resources.displayMetrics.density
        val text = text
        val textless = text.isNullOrEmpty()
        // Icon side: 13 dp without a caption, otherwise scaled to the cell.
        val wantedIcon =
            if (textless) (13f * d).toInt() else iconSize(d, cell)
        // Index 0 of the relative drawables is the start icon.
        val current = compoundDrawablesRelative[0]
        if (current != null &&
            (current.bounds.width() != wantedIcon ||
                current.bounds.height() != wantedIcon)
        ) {
            // Bounds are reset only when they differ, so an unchanged size triggers no extra
            // layout pass from here.
            current.setBounds(0, 0, wantedIcon, wantedIcon)
            setCompoundDrawablesRelative(current, null, null, null)
        }
        // Icon–caption gap: none without a caption, 6 dp with one.
        val gap =
            if (textless) 0
            else (6f * d).toInt()
        if (compoundDrawablePadding != gap) {
            compoundDrawablePadding = gap
        }
        // The left padding is half the space the icon, gap and caption
        // leave free in the cell.
        val drawableW =
            if (current!=null) {
                // The gap counts only when an icon is present.
                wantedIcon + gap
            } else {
                0
            }
        val w = paint.measureText(getText().toString()).toInt()
        val contentW = drawableW + w
        // Example at density 2, cell 200: icon 26 + gap 12 + caption 100 = 138, so lead is 31.
        // Content wider than the cell gets 0.
        val lead = ((cell - contentW) / 2).coerceAtLeast(0)
        val wantedBottom  = (4f * d).toInt()
        if (paddingLeft != lead || paddingRight != 0 ||
            paddingTop != 0 || paddingBottom != wantedBottom
        ) {
            setPadding(lead, 0, 0, wantedBottom)
            // The background insets follow the left padding, so rebuild
            // it once the view has a width.
            if (width > 0) rebuildBackground(width)
        }
        // Gravity is reapplied on every fit so the centering math above keeps matching it.
        gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Refit and rebuild the background once the real size is known.
        if (w > 0 && h > 0) {
            // Refits with the real width, which can differ from the cell the row passed.
            fitContents(w) //position icon and text.
            rebuildBackground(w) //draw the background
        }
    }

    // Builds the state backgrounds from `w`, the button's real width.
    private fun rebuildBackground(w: Int) {
        // StateListDrawable takes the first match. The focused+selected and pressed+selected sets
        // must precede the single states, or a focused selected button would lose its red
        // underline.
        val states = StateListDrawable()
        // Lit glass for focus/press, the red underline for selected,
        // nothing for idle.
        states.addState(
            intArrayOf(
                android.R.attr.state_focused,
                android.R.attr.state_selected,
            ),
            item(w, lit = true, border = true),
        )
        states.addState(
            intArrayOf(
                android.R.attr.state_pressed,
                android.R.attr.state_selected,
            ),
            item(w, lit = true, border = true),
        )
        states.addState(intArrayOf(android.R.attr.state_focused), item(w, lit = true, border = false))
        states.addState(intArrayOf(android.R.attr.state_pressed), item(w, lit = true, border = false))
        states.addState(intArrayOf(android.R.attr.state_selected), item(w, lit = false, border = true))
        states.addState(intArrayOf(), item(w, lit = false, border = false))
        background = states
    }

    // One state's drawable: the translucent rounded glass (when lit) and
    // an underline at the bottom — red when selected, white when only lit.
    private fun item(w: Int, lit: Boolean, border: Boolean): LayerDrawable {
        val d = resources.displayMetrics.density
        // Underline thickness, at least 2 px.
        val dot = (2.5f * d).toInt().coerceAtLeast(2)
        val glass = GradientDrawable().apply {
            setColor(if (lit) Color.argb(0x26, 0xFF, 0xFF, 0xFF) else 0)
            cornerRadius = 6f * d
            if (lit) setStroke(
                (1f * d).toInt().coerceAtLeast(1),
                Color.argb(0x5A, 0xFF, 0xFF, 0xFF),
            )
        }
        val line = GradientDrawable().apply {
            // White underline when lit but not selected, transparent when neither.
            setColor(if (border) RED else if (lit) 0xFFFFFFFF.toInt() else 0)
            cornerRadius = dot.toFloat()
        }
        // The underline spans the content, starting 2 dp before the left
        // padding; the glass reaches 6 dp further out on each side and
        // stops above the underline.
        val inset = (paddingLeft - (2f * d).toInt()).coerceIn(0, w / 2 - 1)
        return LayerDrawable(arrayOf(glass, line)).apply {
            // Glass is inset 6 dp less than the underline, floored at 0, and its bottom inset of
            // `dot` keeps it above the underline. At inset 27, density 2, it gets 15.
            setLayerInset(0, (inset - 6f * d).toInt().coerceAtLeast(0), 0, (inset - 6f * d).toInt().coerceAtLeast(0), dot)
            setLayerInset(1, inset, 0, inset, 0)
            setLayerHeight(1, dot)
            setLayerGravity(1, Gravity.BOTTOM)
        }
    }

    companion object {
        // Icon side for a captioned cell: 13 dp, at most 16% of the cell.
        fun iconSize(density: Float, cell: Int): Int =
            min(13f * density, cell * 0.16f).toInt().coerceAtLeast(1)

        // Caption colour at rest.
        val IDLE = Color.rgb(0xCF, 0xCF, 0xD6)

        // Selection underline colour.
        const val RED = -1896418
    }
}
