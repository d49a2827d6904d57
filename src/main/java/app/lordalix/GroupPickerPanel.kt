/*
 * Shows a dimmed full-screen overlay with a start-side sheet. The sheet holds a title, a search
 * field, and a list of an ALL GROUPS entry plus the given groups, each with its item count. Typing
 * runs filter, which swaps the shown list that the Rows adapter reads and refreshes it. Tapping
 * the dimmed area calls cancel. Tapping a row calls chosen with that group name, or with null for
 * the ALL GROUPS row. The row matching current (null meaning ALL GROUPS) is highlighted, and
 * focusCurrent scrolls to it and focuses it.
 */
package app.lordalix

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * inset is added both to the sheet's width and to its start padding, so the content still gets the
 * full WIDTH_DP width.
 */
class GroupPickerPanel(
    context: Context,
    groups: List<String>,
    private val counts: Map<String, Int>,
    private val current: String?,
    private val chosen: (String?) -> Unit,
    private val cancel: () -> Unit,
    inset: Int = 0,
) : FrameLayout(context) {
    private val density = resources.displayMetrics.density
    /**
     * Converts dp to pixels, truncating toward zero: at density 1.5, dp(1.4f) is 2.1 and becomes
     * 2. Small values can reach 0, which is why callers coerce some results to at least 1 or 2.
     */
    private fun dp(value: Float) = (value * density).toInt()
    private val all = listOf(ALL) + groups
    /**
     * Rows reads this list on every count and bind, so it must be replaced and then followed by an
     * adapter notification.
     */
    private var shown = all
    /**
     * Sums only the listed groups, and a group missing from counts adds 0: counts A=3, B=5 for
     * groups [A, B, C] gives 8.
     */
    private val total = groups.sumOf { counts[it] ?: 0 }
    val list = RecyclerView(context)
    val search = EditText(context)
    private val sheet = LinearLayout(context)

    private fun filter(query: String) {
        val needle = query.trim()
        shown = if (needle.isEmpty()) all
        else all.filter { it != ALL && it.contains(needle, ignoreCase = true) }
        // The whole list may change at once, so a full refresh is used instead of per-item
        // notifications.
        list.adapter?.notifyDataSetChanged()
        list.scrollToPosition(0)
    }

    /**
     * A null current means no specific group is chosen, which maps to the ALL GROUPS row.
     */
    private fun isCurrent(name: String) = if (current == null) name == ALL else name == current

    init {
        tag = "vod-group-picker"
        setBackgroundColor(SCRIM)
        isClickable = true
        isFocusable = false
        // Taps land here only outside the sheet, because the clickable sheet consumes its own
        // taps.
        setOnClickListener { cancel() }

        sheet.tag = "vod-group-picker-sheet"
        sheet.orientation = LinearLayout.VERTICAL
        sheet.isClickable = true
        // Layer 0 fills the sheet, and layer 1 is a 1 px-or-wider full-height strip pinned to the
        // end edge, drawing a divider line.
        sheet.background = LayerDrawable(arrayOf(ColorDrawable(SHEET), GradientDrawable().apply { setColor(Color.rgb(38, 38, 44)) })).apply {
            setLayerWidth(1, dp(1f).coerceAtLeast(1))
            setLayerGravity(1, Gravity.END or Gravity.FILL_VERTICAL)
        }
        sheet.elevation = 12f * density
        sheet.setPadding(inset, dp(10f), 0, 0)
        addView(sheet, LayoutParams(dp(WIDTH_DP.toFloat()) + inset, LayoutParams.MATCH_PARENT, Gravity.START))

        sheet.addView(TextView(context).apply {
            tag = "vod-group-picker-title"
            val muted = "  · ${groups.size} groups"
            text = SpannableString("GROUPS$muted").apply {
                // The three spans cover only the suffix after "GROUPS": for 12 groups, "  · 12
                // groups" turns grey, normal style and 78% size.
                setSpan(ForegroundColorSpan(COUNT), "GROUPS".length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.NORMAL), "GROUPS".length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(RelativeSizeSpan(0.78f), "GROUPS".length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            setTextColor(Color.WHITE)
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            letterSpacing = .04f
            isSingleLine = true
            includeFontPadding = false
            setPadding(dp(12f), 0, dp(12f), 0)
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        search.tag = "vod-group-picker-search"
        search.hint = "Search groups…"
        search.contentDescription = search.hint
        search.setTextColor(Color.WHITE)
        search.setHintTextColor(Color.rgb(0x9a, 0x9a, 0xa4))
        search.textSize = 10f
        search.isSingleLine = true
        search.includeFontPadding = false
        search.gravity = Gravity.CENTER_VERTICAL
        search.imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        search.setPadding(dp(10f), 0, dp(10f), 0)
        val magnifier = dp(11f)
        search.compoundDrawablePadding = dp(6f)
        search.setCompoundDrawablesRelative(
            context.getDrawable(R.drawable.menu_search)?.mutate()?.apply {
                setTint(Color.rgb(0x9a, 0x9a, 0xa4))
                setBounds(0, 0, magnifier, magnifier)
            }, null, null, null
        )
        search.background = VodTopBar.searchBackground(context, false)
        // The background is rebuilt on each focus change so the field's look follows focus.
        search.setOnFocusChangeListener { _, focused ->
            search.background = VodTopBar.searchBackground(context, focused)
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Filtering runs on every keystroke, with no delay.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = filter(s?.toString().orEmpty())
            override fun afterTextChanged(s: Editable?) {}
        })
        sheet.addView(search, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(26f)).apply {
            setMargins(dp(12f), dp(8f), dp(12f), dp(6f))
        })

        list.tag = "vod-group-picker-list"
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = Rows()
        list.itemAnimator = null
        list.isVerticalScrollBarEnabled = true
        // With clipToPadding off, the 8dp bottom padding becomes scrollable space after the last
        // row instead of a clipped band.
        list.clipToPadding = false
        list.setPadding(0, 0, 0, dp(8f))
        // Zero height with weight 1 gives the list all sheet height left below the title and
        // search field.
        sheet.addView(list, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /**
     * ALL GROUPS shows the summed total, and unknown names show 0.
     */
    fun countFor(name: String) = if (name == ALL) total else counts[name] ?: 0

    fun focusCurrent() {
        // If the current row is filtered out, indexOfFirst gives -1, which is coerced to the top
        // row.
        val index = shown.indexOfFirst(::isCurrent).coerceAtLeast(0)
        (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index, dp(60f))
        // Holders for the new position exist only after the scroll is laid out, hence the post. If
        // that row still has no holder, the first child gets focus instead.
        list.post {
            (list.findViewHolderForAdapterPosition(index)?.itemView ?: list.getChildAt(0))?.requestFocus()
        }
    }

    // Confine D-pad traversal to this panel: a focus target outside it keeps focus where it is.
    override fun focusSearch(focused: View?, direction: Int): View? {
        // A null result also ends the parent walk without reaching this view, so focus stays on
        // the focused view.
        val next = super.focusSearch(focused, direction)
        var node: Any? = next
        while (node is View && node !== this) node = node.parent
        return if (node === this) next else focused
    }

    /**
     * Only the current row gets a fill, and only focused layers get a white stroke. A current row
     * also gets a bar on its start edge, inset 4dp top and bottom. At density 2 the bar is 5 px
     * wide and the stroke is dp(1.4f) = 2 px.
     */
    private fun rowBackgroundLayer(current: Boolean, focused: Boolean): Drawable {
        val fill = GradientDrawable().apply {
            setColor(if (current) CURRENT_FILL else Color.TRANSPARENT)
            cornerRadius = 3f * density
            if (focused) setStroke(dp(1.4f).coerceAtLeast(1), Color.WHITE)
        }
        if (!current) return fill
        val bar = GradientDrawable().apply {
            setColor(BAR)
            cornerRadius = density
        }
        return LayerDrawable(arrayOf<Drawable>(fill, bar)).also {
            it.setLayerWidth(1, dp(2.5f).coerceAtLeast(2))
            it.setLayerGravity(1, Gravity.START or Gravity.FILL_VERTICAL)
            it.setLayerInsetTop(1, dp(4f))
            it.setLayerInsetBottom(1, dp(4f))
        }
    }

    private inner class Rows : RecyclerView.Adapter<RowHolder>() {
        override fun getItemCount() = shown.size

        /**
         * Every row has a fixed 28dp height. The name takes the leftover width and ellipsizes, so
         * the check mark and count stay visible.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isFocusable = true
                isClickable = true
                setPadding(dp(13f), 0, dp(12f), 0)
                layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, dp(28f))
            }
            val name = TextView(context).apply {
                textSize = 11f
                setTextColor(Color.rgb(0xe8, 0xe8, 0xec))
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
                letterSpacing = .02f
            }
            val check = TextView(context).apply {
                text = "✓"
                textSize = 10f
                setTextColor(CHECK)
                includeFontPadding = false
            }
            val count = TextView(context).apply {
                textSize = 9.5f
                setTextColor(COUNT)
                includeFontPadding = false
                gravity = Gravity.END
            }
            row.addView(name, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            row.addView(check, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(6f)
            })
            row.addView(count, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(8f)
            })
            return RowHolder(row, name, check, count)
        }

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            // Holders are reused, so every current-dependent attribute is set in both its current
            // and non-current form.
            val name = shown[position]
            val isCurrent = isCurrent(name)
            holder.row.tag = "vod-group-picker-row"
            holder.name.text = name
            holder.name.setTextColor(if (isCurrent) Color.WHITE else Color.rgb(0xe8, 0xe8, 0xec))
            holder.name.typeface = if (isCurrent) Typeface.DEFAULT_BOLD
            else Typeface.create("sans-serif-medium", Typeface.NORMAL)
            holder.check.visibility = if (isCurrent) View.VISIBLE else View.GONE
            holder.count.text = countFor(name).toString()
            holder.row.contentDescription = "$name, ${countFor(name)}"
            holder.row.isSelected = isCurrent
            holder.row.background = rowBackground(isCurrent)
            // takeIf turns the ALL GROUPS row into null for chosen.
            holder.row.setOnClickListener { chosen(name.takeIf { it != ALL }) }
        }
    }

    /**
     * Keeps the row's child views so binding needs no view lookups.
     */
    class RowHolder(
        val row: LinearLayout,
        val name: TextView,
        val check: TextView,
        val count: TextView,
    ) : RecyclerView.ViewHolder(row)

    private fun rowBackground(current: Boolean) =
        StateListDrawable().apply {
            /**
             * StateListDrawable uses the first matching entry, so the empty state set must stay
             * last as the fallback. Focused and pressed rows share the stroked look.
             */
            addState(intArrayOf(android.R.attr.state_focused), rowBackgroundLayer(current, true))
            addState(intArrayOf(android.R.attr.state_pressed), rowBackgroundLayer(current, true))
            addState(intArrayOf(), rowBackgroundLayer(current, false))
        }

    companion object {
        /**
         * Serves both as the first row's label and as the marker that isCurrent and the click
         * handler translate to and from null.
         */
        const val ALL = "ALL GROUPS"
        const val WIDTH_DP = 250
        val SCRIM = Color.argb(153, 0, 0, 0)
        val SHEET = Color.argb(247, 14, 14, 17)
        val CURRENT_FILL = 0xFF4A1117.toInt()
        val BAR = Color.rgb(227, 16, 30)
        val COUNT = Color.rgb(0x8c, 0x8c, 0x94)
        val CHECK = Color.rgb(255, 77, 88)
    }
}
