/*
 * Builds a vertically stacked settings screen in code. Each builder call appends views to the end
 * of this LinearLayout, so the order of calls is the on-screen order. Every size passes through
 * dpToPx or sp, so uiScale multiplies all dimensions and text sizes. card() returns a Card whose
 * row builders add dividers, trailing controls and focus listeners that repaint backgrounds, icons
 * and colours. The first control registered through remember becomes the initial focus target
 * until reset clears it. Click handlers in choices, toggle and segment update local selection
 * state, repaint, call the caller's callback and then refreshSidebar.
 */
package app.lordalix

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import kotlin.math.max

/**
 * Vertical settings page built from group captions, notes, cards of rows,
 * choice tiles and a support line.
 */
class SettingsPage(context: Context, private val uiScale: Float = 1f) : LinearLayout(context) {
    /**
     * Initial focus candidate, set once by remember and cleared only by reset, so the first
     * control built after a reset wins.
     */
    private var first: View? = null
    init { orientation = VERTICAL; tag = "settings-content" }
    private val density = context.resources.displayMetrics.density
    var rerender: () -> Unit = {}
    /**
     * Called after every click in choices, toggle and segment, always after the caller's own
     * callback. It defaults to a no-op.
     */
    var refreshSidebar: () -> Unit = {}
    /**
     * Converts dp to whole pixels with uiScale applied. toInt truncates, so at density 2.75 and
     * scale 1, 1dp becomes 2 px. Small values can drop to 0, which is why borders and dividers
     * wrap this in max(1, ...).
     */
    private fun dpToPx(value: Float) = (value * uiScale * density).toInt()
    /**
     * Scales a text size by uiScale only. TextView.textSize treats the value as sp, so system
     * density and font scale still apply on top.
     */
    private fun sp(value: Float) = value * uiScale

    /**
     * If this is not called before content is rebuilt, firstFocusable keeps returning the view
     * from the earlier build, because remember never replaces a non-null value.
     */
    internal fun reset() { first = null }
    /**
     * Prefers the remembered control. Otherwise it returns the first visible focusable view in
     * depth-first child order, or null when there is none.
     */
    fun firstFocusable(): View? = first ?: focusables(this).firstOrNull()
    /**
     * A visible focusable view is returned alone without descending into it, so a focusable row
     * hides any focusable children. Visibility is checked only on the view itself, not on its
     * ancestors.
     */
    private fun focusables(view: View): List<View> = when {
        view.isFocusable && view.visibility == VISIBLE -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { focusables(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Rounded rectangle with a radius in dp. A stroke colour of 0 means no border, and any border
     * is at least one pixel wide.
     */
    private fun bg(fill: Int, radius: Float, stroke: Int = 0, width: Float = 1f): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dpToPx(radius).toFloat()
            if (stroke != 0) setStroke(max(1, dpToPx(width)), stroke)
        }

    /**
     * Font padding is turned off so the small dp paddings set by callers decide the spacing around
     * the glyphs.
     */
    private fun text(t: CharSequence, size: Float, color: Int = 0xFFECECF0.toInt(), bold: Boolean = false): TextView =
        TextView(context).apply {
            text = t
            textSize = sp(size)
            setTextColor(color)
            includeFontPadding = false
            if (bold) setTypeface(null, Typeface.BOLD)
        }

    /** Keeps the first focus candidate added to the page. */
    private fun remember(view: View) {
        if (first == null) first = view
    }

    /**
     * Locale.ROOT keeps the uppercasing independent of the device language.
     */
    fun group(title: String) {
        val caption = text(title.uppercase(Locale.ROOT), 7.5f, Color.rgb(125, 125, 136), true).apply {
            letterSpacing = 0.12f
            tag = "settings-group"
        }
        addView(caption, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
            it.topMargin = dpToPx(3f); it.bottomMargin = dpToPx(4f); it.marginStart = dpToPx(2f)
        })
    }

    fun note(t: String) {
        val line = text(t, 8f, 0xFF9A9AA6.toInt()).apply { setLineSpacing(0f, 1.25f) }
        addView(line, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(dpToPx(2f), dpToPx(2f), dpToPx(2f), dpToPx(6f)) })
    }

    /**
     * Adds any caller view at full width, with the same 6dp bottom gap used by cards.
     */
    fun custom(view: View) {
        addView(view, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.bottomMargin = dpToPx(6f) })
    }

    fun support(handle: String = "@EXAMPLE_SUPPORT") {
        // Flexible spacer pushes the support line to the bottom of the page.
        addView(View(context), LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // The single-line text comes from SettingsPanel.supportLine, and the line is kept out of
        // focus, so firstFocusable never lands on it.
        val line = text(SettingsPanel.supportLine(handle), 10f, Color.WHITE, true).apply {
            tag = "settings-support"
            letterSpacing = 0.05f
            gravity = Gravity.CENTER
            setSingleLine(true)
            isFocusable = false
            setPadding(dpToPx(16f), 0, dpToPx(16f), 0)
            minHeight = dpToPx(26f)
            // Horizontal gradient with translucent tints at both ends and an opaque dark middle.
            // The 13dp corner radius is half the 26dp height, which gives fully rounded ends.
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0x1422C55E, 0xFF141417.toInt(), 0xFF141417.toInt(), 0x143B9BFF)
            ).apply {
                cornerRadius = dpToPx(13f).toFloat()
                setStroke(max(1, dpToPx(1f)), 0xFF2C2C33.toInt())
            }
        }
        // Height is fixed at the same 26dp as minHeight. Width wraps the text, centred
        // horizontally.
        addView(line, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(26f)).also {
            it.gravity = Gravity.CENTER_HORIZONTAL; it.topMargin = dpToPx(10f); it.bottomMargin = dpToPx(4f)
        })
    }

    /**
     * The empty card is attached right away, so its rows appear where card() was called even if
     * other page content is added before the rows are filled.
     */
    fun card(): Card {
        val box = LinearLayout(context).apply {
            orientation = VERTICAL
            background = bg(0xFF141417.toInt(), 9f, 0xFF25252B.toInt())
            tag = "settings-card"
        }
        addView(box, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.bottomMargin = dpToPx(6f) })
        return Card(box)
    }

    /** Row of equal-width choice tiles, each with a radio dot, title and description. */
    fun choices(options: List<Pair<String, String>>, selected: Int, choose: (Int) -> Unit) {
        // If selected is out of range, no tile shows as selected and none is remembered for focus.
        val row = LinearLayout(context).apply { tag = "settings-choices" }
        // Local selection state, captured by the click listeners. It is never read back from the
        // caller after building.
        var activeIndex = selected
        val items = ArrayList<LinearLayout>()
        // Repaints every tile from activeIndex and live focus. A focused tile is bright red when
        // selected or dark red otherwise, with a white or red border. An unfocused selected tile
        // keeps the dark red fill and red border, and other tiles are grey.
        fun paint() = items.forEachIndexed { index, item ->
            val on = index == activeIndex; val focused = item.hasFocus()
            item.background = when {
                focused -> bg(if (on) 0xFFE3101E.toInt() else 0xFF3D0B11.toInt(), 8f, if (on) Color.WHITE else 0xFFFF4D58.toInt(), 1.5f)
                !on -> bg(0xFF1A1A1E.toInt(), 8f, 0xFF25252B.toInt())
                else -> bg(0xFF3D0B11.toInt(), 8f, 0xFFFF4D58.toInt(), 1.5f)
            }
            // The dot view is found by its tag and switches between the filled and hollow circle
            // glyphs.
            item.findViewWithTag<TextView>("dot")?.text = if (on) "\u25c9" else "\u25cb"
        }
        options.forEachIndexed { index, (label, description) ->
            val item = LinearLayout(context).apply {
                orientation = VERTICAL; isFocusable = true; isClickable = true
                setPadding(dpToPx(9f), dpToPx(7f), dpToPx(9f), dpToPx(7f))
                tag = "settings-choice-$index"
                contentDescription = label
            }
            val head = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
            head.addView(text("\u25cb", 10f, Color.WHITE).apply { tag = "dot" })
            head.addView(text(label, 10f, Color.WHITE, true), LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.marginStart = dpToPx(6f) })
            item.addView(head)
            item.addView(text(description, 7.8f, 0xFF9A9AA6.toInt()).apply {
                setLineSpacing(0f, 1.25f); setPadding(0, dpToPx(3f), 0, 0)
            })
            // Both gaining and losing focus trigger a full repaint, so the highlight moves between
            // tiles.
            item.setOnFocusChangeListener { _, _ -> paint() }
            // Selection is updated and painted before choose runs, and refreshSidebar follows it.
            // Clicking the already selected tile still calls choose.
            item.setOnClickListener { activeIndex = index; paint(); choose(index); refreshSidebar() }
            items.add(item)
            // Zero width with weight 1 makes every tile the same width, with 6dp gaps only between
            // tiles.
            row.addView(item, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).also { if (index > 0) it.marginStart = dpToPx(6f) })
        }
        paint()
        addView(row, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.bottomMargin = dpToPx(7f) })
        // The selected tile, rather than the first one, is offered as the page's initial focus.
        items.getOrNull(activeIndex)?.let { remember(it) }
    }

    /**
     * Wraps one card container. Each builder appends a row and uses the page's dpToPx, text,
     * remember and refreshSidebar.
     */
    inner class Card(private val box: LinearLayout) {

        /** Divider + optional icon tile + title/subtitle text. */
        private fun base(icon: Int?, title: String, subtitle: String?, focusable: Boolean): Triple<LinearLayout, FrameLayout?, TextView?> {
            // childCount is zero only before the first row, so a divider of at least 1px goes
            // before every later row.
            if (box.childCount > 0) box.addView(View(context).apply {
                setBackgroundColor(0xFF1F1F24.toInt())
            }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, max(1, dpToPx(1f))))

            val row = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(10f), 0, dpToPx(10f), 0)
                // Non-focusable rows, as used by segment, keep the same height and padding but
                // take neither focus nor clicks.
                minimumHeight = dpToPx(33f)
                isFocusable = focusable
                isClickable = focusable
                tag = "settings-row"
                contentDescription = title
            }
            // The icon tile is created only when an icon resource is given, and it is added from
            // inside apply so it sits before the text column.
            val iconBox = icon?.let {
                FrameLayout(context).apply {
                    background = bg(0xFF1A1A1E.toInt(), 6f)
                    val glyph = ImageView(context).apply {
                        setImageResource(it); setColorFilter(Color.rgb(201, 201, 210)); tag = "icon"
                    }
                    addView(glyph, FrameLayout.LayoutParams(dpToPx(11f), dpToPx(11f), Gravity.CENTER))
                    row.addView(this, LayoutParams(dpToPx(20f), dpToPx(20f)).also { it.marginEnd = dpToPx(9f) })
                }
            }
            val texts = LinearLayout(context).apply {
                orientation = VERTICAL
                setPadding(0, dpToPx(5f), 0, dpToPx(5f))
                addView(text(title, 10.2f, Color.WHITE, true).apply { tag = "settings-row-title" })
                // A null or blank subtitle adds no view, so texts.getChildAt(1) is null and the
                // returned subtitle is null.
                if (!subtitle.isNullOrBlank()) addView(text(subtitle, 7.8f, 0xFF9A9AA6.toInt()).apply {
                    setPadding(0, dpToPx(1.5f), 0, 0); maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                })
            }
            // Zero width with weight 1 lets the text column take whatever space remains after
            // trailing controls added later.
            row.addView(texts, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            box.addView(row, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            return Triple(row, iconBox, texts.getChildAt(1) as? TextView)
        }

        /**
         * A focused row gets a red rounded fill, a lighter icon tile, a white icon and a pink
         * subtitle. An unfocused row loses its background entirely. extra runs last, for colours
         * specific to each control.
         */
        private fun paintFocus(row: View, iconBox: FrameLayout?, subtitle: TextView?, extra: (Boolean) -> Unit, focused: Boolean) {
            row.background = if (focused) bg(0xFFE3101E.toInt(), 8f, 0xFFFF4D58.toInt(), 1.5f) else null
            iconBox?.background = bg(if (focused) 0x33FFFFFF else 0xFF1A1A1E.toInt(), 6f)
            (iconBox?.findViewWithTag<ImageView>("icon"))?.setColorFilter(if (focused) Color.WHITE else Color.rgb(201, 201, 210))
            subtitle?.setTextColor(if (focused) Color.rgb(255, 224, 227) else 0xFF9A9AA6.toInt())
            extra(focused)
        }

        /** Paints the row unfocused and repaints it whenever its focus changes. */
        private fun focusPaint(row: View, iconBox: FrameLayout?, sub: TextView?, extra: (Boolean) -> Unit = {}) {
            // The first paint also runs extra, so trailing controls get their resting colours
            // before any focus event.
            paintFocus(row, iconBox, sub, extra, false)
            row.setOnFocusChangeListener { _, has -> paintFocus(row, iconBox, sub, extra, has) }
        }
        private fun chevron(): TextView = text("›", 13f, Color.rgb(108, 108, 118))

        /**
         * The value and chevron are appended after base, so they sit to the right of the weighted
         * text column in that order.
         */
        fun row(icon: Int?, title: String, subtitle: String? = null, value: String? = null, chevron: Boolean = true, click: () -> Unit): View {
            val (row, iconBox, sub) = base(icon, title, subtitle, true)
            val valueView = value?.let { text(it, 9f, Color.rgb(214, 214, 220)).apply { maxLines = 1; tag = "settings-row-value" } }
            valueView?.let { row.addView(it, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { p -> p.marginStart = dpToPx(8f) }) }
            val cv = if (chevron) chevron().also { row.addView(it, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { p -> p.marginStart = dpToPx(8f) }) } else null
            focusPaint(row, iconBox, sub, { f ->
                valueView?.setTextColor(if (f) Color.WHITE else Color.rgb(214, 214, 220))
                cv?.setTextColor(if (f) Color.WHITE else Color.rgb(108, 108, 118))
            })
            // The row itself takes focus and clicks. It becomes the initial focus only if no
            // earlier control was remembered.
            row.setOnClickListener { click() }; remember(row); return row
        }

        fun toggle(icon: Int?, title: String, subtitle: String?, checked: Boolean, changed: (Boolean) -> Unit): View {
            val (row, iconBox, sub) = base(icon, title, subtitle, true)
            // Local switch state. checked only seeds it, and clicks flip it.
            var on = checked
            val track = FrameLayout(context).apply { tag = "settings-switch" }
            val knob = View(context).apply { background = GradientDrawable().apply { shape = GradientDrawable.OVAL
                setColor(Color.WHITE) } }
            track.addView(knob, FrameLayout.LayoutParams(dpToPx(11f), dpToPx(11f), Gravity.CENTER_VERTICAL))
            row.addView(track, LayoutParams(dpToPx(28f), dpToPx(15f)).also { it.marginStart = dpToPx(8f) })
            // Redraws the switch from on and the row's focus: a red track when on and grey when
            // off, with a white border only while on and focused. The knob moves by changing its
            // gravity to END or START and requesting layout.
            fun paint() {
                track.background = bg(if (on) 0xFFE3101E.toInt() else 0xFF3A3A42.toInt(), 8f, if (on && row.hasFocus()) 0xFFFFFFFF.toInt() else 0)
                (knob.layoutParams as FrameLayout.LayoutParams).gravity = (if (on) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
                (knob.layoutParams as FrameLayout.LayoutParams).setMargins(dpToPx(2f), 0, dpToPx(2f), 0); knob.requestLayout()
                (knob.background as GradientDrawable).setColor(if (on) Color.WHITE else 0xFFBDBDC6.toInt())
                row.isActivated = on
            }
            // Focus changes call paint through extra, so the track border follows focus together
            // with the row highlight.
            focusPaint(row, iconBox, sub, { paint() })
            paint()
            // Flip, repaint, notify with the new value, then refresh the sidebar.
            row.setOnClickListener { on = !on; paint(); changed(on); refreshSidebar() }; remember(row); return row
        }

        /** Segmented pill inside the row: focus highlights, click selects. */
        fun segment(icon: Int?, title: String, subtitle: String?, options: List<String>, selected: Int, choose: (Int) -> Unit): View {
            // The row is built non-focusable so focus goes to the individual option labels. The
            // icon tile and subtitle are discarded here, so they never get focus colours.
            val (row, _, _) = base(icon, title, subtitle, false)
            val pill = LinearLayout(context).apply {
                setPadding(dpToPx(2f), dpToPx(2f), dpToPx(2f), dpToPx(2f))
                background = bg(0xFF0C0C0F.toInt(), 7f, 0xFF25252B.toInt())
                tag = "settings-segment"
            }
            var activeIndex = selected
            val labels = options.mapIndexed { index, option ->
                text(option, 8.5f, 0xFF9A9AA6.toInt()).apply {
                    gravity = Gravity.CENTER; isFocusable = true; isClickable = true
                    setPadding(dpToPx(9f), dpToPx(3f), dpToPx(9f), dpToPx(3f))
                    tag = "settings-option-$index"
                }
            }
            // The selected option is red with a white border only while focused. An unselected
            // focused option is dark red with a red border, and the others have no background.
            // Only the selected option is bold.
            fun paint() = labels.forEachIndexed { index, label ->
                val on = index == activeIndex; val focused = label.hasFocus()
                label.background = if (on) bg(0xFFE3101E.toInt(), 5f, if (focused) 0xFFFFFFFF.toInt() else 0, 1.5f) else if (focused) bg(0xFF3D0B11.toInt(), 5f, 0xFFFF4D58.toInt(), 1.5f) else null
                label.setTextColor(if (on || focused) Color.WHITE else 0xFF9A9AA6.toInt())
                label.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
            }
            labels.forEachIndexed { index, label ->
                pill.addView(label, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { if (index > 0) it.marginStart = dpToPx(2f) })
                label.setOnFocusChangeListener { _, _ -> paint() }
                label.setOnClickListener { activeIndex = index; paint(); choose(index); refreshSidebar() }
            }
            paint()
            row.addView(pill, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.marginStart = dpToPx(8f) })
            // The selected label is offered as initial focus. An out-of-range selected leaves
            // nothing remembered.
            labels.getOrNull(activeIndex)?.let { remember(it) }
            return row
        }

        /**
         * Returns the button label rather than the row. The whole row is the focusable, clickable
         * target.
         */
        fun action(icon: Int?, title: String, subtitle: String?, label: String, danger: Boolean = false, click: () -> Unit): TextView {
            val (row, iconBox, sub) = base(icon, title, subtitle, true)
            val button = text(label, 8.5f, if (danger) Color.rgb(255, 154, 161) else Color.WHITE, true).apply {
                setPadding(dpToPx(10f), dpToPx(4f), dpToPx(10f), dpToPx(4f)); maxLines = 1; tag = "settings-action"
            }
            row.addView(button, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.marginStart = dpToPx(8f) })
            // Only the button's border follows focus: white when focused, dark red for danger
            // actions and grey otherwise. The text colour depends on danger alone.
            fun paint(focused: Boolean) {
                button.background = if (focused) bg(0xFF1D0B0E.toInt(), 6f, Color.WHITE)
                else if (danger) bg(0xFF1D0B0E.toInt(), 6f, 0xFF7A1F28.toInt())
                else bg(0xFF1A1A1E.toInt(), 6f, 0xFF25252B.toInt())
                button.setTextColor(if (danger) Color.rgb(255, 154, 161) else Color.WHITE)
            }
            // Passing paint as extra makes the shared row highlight and the button border change
            // together.
            focusPaint(row, iconBox, sub, ::paint)
            row.setOnClickListener { click() }; remember(row); return button
        }
    }
}
