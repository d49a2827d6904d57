/*
 * Builds and shows a full-screen settings dialog with a top bar of section tabs, a heading, a
 * scrolling SettingsPage and a support footer, all steered by the D-pad. show() builds the view
 * tree, and every tab click or tab focus goes through select(), which updates the heading, empties
 * the page and hands it to the caller's render callback. Two shared refs tie this together:
 * current holds the chosen section and visible holds the section whose page is built, so
 * refocusing the tab already shown does not rebuild it. The page can call back through
 * refreshSidebar and rerender; rerender reads the focused control's content description before
 * rebuilding and then refocuses a matching view. A dialog key listener routes colour keys and Back
 * to the host and moves focus between the tab bar and the page.
 */
package app.lordalix

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.FocusFinder
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlin.math.max

/**
 * The full-screen settings dialog: a top bar with the back button, the section
 * tabs and the device ID; a heading and a scrolling page for the selected
 * section; and a support footer.
 */
object SettingsPanel {

    /**
     * Values the panel displays: macCode fills the ID field through macText, and website and
     * contact go into footerLine.
     */
    data class Info(
        val stopped: Boolean = false,
        val macCode: String = "",
        val website: String = "MEDIA.EXAMPLE",
        val contact: String = "@SUPPORTDESK",
    )

    /**
     * Sets the tab order and the only accepted section names. show() falls back to the first entry
     * when start is null or not listed, so reordering this list changes the default section.
     */
    val categories = listOf("PLAYLIST", "CATEGORIES", "SUBTITLES", "PLAYER")

    /**
     * show() reads this map with getValue, so a category with no entry here throws
     * NoSuchElementException while the tabs are built.
     */
    private val icons = mapOf(
        "PLAYLIST" to R.drawable.menu_list,
        "CATEGORIES" to R.drawable.menu_lock,
        "SUBTITLES" to R.drawable.menu_subtitles,
        "PLAYER" to R.drawable.menu_movie,
    )

    /**
     * PLAYLIST has no entry, so select() hides the heading row for it. Each value is passed
     * through L10n.text before it is displayed.
     */
    private val headings = mapOf(
        "CATEGORIES" to "What is shown and locked",
        "SUBTITLES" to "Languages, style and tracks",
        "PLAYER" to "Playback, TV guide and storage",
    )

    /** UI scale from the screen width, based on a 727dp wide layout. */
    internal fun scale(widthDp: Int): Float = (widthDp / 727f).coerceIn(1f, 1.6f)

    // Sizes scaled by both the UI scale and the display density.
    private fun dp(scale: Float, density: Float, value: Float) = (value * scale * density).toInt()
    /**
     * Only the UI scale is applied here, because the TextView textSize setter already takes sp
     * units and the system adds density. Example: a 1000dp wide screen gives scale 1000/727 ≈
     * 1.375, so sp(1.375, 10f) = 13.75. At density 2, dp(1.375, 2f, 16f) = 44 px. Widths below
     * 727dp clamp to scale 1, and 1300dp (1.79) clamps to 1.6.
     */
    private fun sp(scale: Float, value: Float) = value * scale

    /**
     * Builds a rounded rectangle with the radius and border width in scaled dp. A stroke colour of
     * 0 means no border, so a fully transparent border cannot be requested through this parameter.
     */
    private fun bg(scale: Float, density: Float, color: Int, radius: Float = 7f, stroke: Int = 0, strokePx: Float = 1f): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(scale, density, radius).toFloat()
            // The border is at least 1 px, so thin lines still show at low density.
            if (stroke != 0) setStroke(max(1, dp(scale, density, strokePx)), stroke)
        }

    /**
     * Builds the common label. Font padding is turned off so the text fits the fixed row heights
     * used below, and bold only changes the style of the default typeface.
     */
    private fun text(activity: Activity, scale: Float, value: CharSequence, sizeSp: Float, color: Int = TEXT, bold: Boolean = false): TextView =
        TextView(activity).apply {
            setText(value)
            textSize = sp(scale, sizeSp)
            setTextColor(color)
            includeFontPadding = false
            if (bold) setTypeface(null, Typeface.BOLD)
        }

    const val BG = 0xFF080A0A.toInt()
    const val RED = 0xFFE3101E.toInt()
    const val CARD = 0xFF141417.toInt()
    const val CARD2 = 0xFF1A1A1E.toInt()
    const val TEXT = 0xFFECECF0.toInt()
    const val MUTED = 0xFF9A9AA6.toInt()
    const val LINE = 0xFF1F1F24.toInt()
    const val RED_SOFT = 0xFF3D0B11.toInt()
    const val STROKE = 0xFF25252B.toInt()
    const val BLUE = 0xFF3B9BFF.toInt()
    const val RED_EDGE = 0xFFFF4D58.toInt()
    const val YELLOW = 0xFFFFE600.toInt()
    const val GREEN = 0xFF22C55E.toInt()

    /** The device code for display, or a dashed placeholder while it is blank. */
    fun macText(code: String): String {
        // isBlank also catches whitespace-only codes; any other code is formatted by
        // PlaylistNames.displayCode.
        if (code.isBlank()) return "––:––:––:––:––:––"
        return PlaylistNames.displayCode(code)
    }

    /**
     * The focus listener repaints with the selected flag captured when the pill was created. A
     * pill whose selection changes therefore has to be rebuilt, not just repainted.
     */
    private fun pill(activity: Activity, scale: Float, density: Float, value: CharSequence, tag: String, selected: Boolean, onClick: () -> Unit): TextView =
        text(activity, scale, value, 10f, Color.WHITE, selected).apply {
            this.tag = tag
            gravity = Gravity.CENTER
            isFocusable = true
            isClickable = true
            setPadding(dp(scale, density, 11f), 0, dp(scale, density, 11f), 0)
            paintPill(this, selected, scale, density, false)
            setOnFocusChangeListener { _, focused -> paintPill(this, selected, scale, density, focused) }
            setOnClickListener { onClick() }
        }

    private fun paintPill(view: TextView, selected: Boolean, scale: Float, density: Float, focused: Boolean) {
        // A selected pill keeps its red fill, and focus only turns its border white at 2dp instead
        // of 1dp. An unselected pill switches to RED_SOFT with a 1.5dp RED_EDGE border when
        // focused. At scale 1 and density 2, that 1.5dp border is 3 px.
        view.background = if (selected) {
            bg(scale, density, RED, 7f, if (focused) Color.WHITE else RED_EDGE, if (focused) 2f else 1f)
        } else {
            bg(scale, density, if (focused) RED_SOFT else 0x10FFFFFF, 7f, if (focused) RED_EDGE else STROKE, if (focused) 1.5f else 1f)
        }
    }

    /** A faint rounded track over the item with a bar along its bottom:
     *  red when selected, white on focus. */
    private fun underline(density: Float, view: View, selected: Boolean, focused: Boolean) {
        // The bar height uses density only and is never below 2 px. Density 1.5 gives 2.5 × 1.5 =
        // 3.75, which truncates to 3 px; density 0.75 gives 1, which is raised to 2.
        val height = max(2, (2.5f * density).toInt())
        val track = GradientDrawable().apply {
            // The faint fill and outline of the track appear only while the view is focused;
            // otherwise it is transparent.
            setColor(if (focused) Color.argb(38, 255, 255, 255) else Color.TRANSPARENT)
            cornerRadius = 4f.px(density).toFloat()
            if (focused) setStroke(max(1, 1f.px(density)), Color.argb(90, 255, 255, 255))
        }
        // Selection wins over focus, so a selected and focused tab keeps a red bar.
        val lit = GradientDrawable().apply {
            setColor(
                if (selected) RED
                else if (focused) 0xFFFFFFFF.toInt()
                else Color.TRANSPARENT,
            )
            cornerRadius = height.toFloat()
        }
        val layer = LayerDrawable(arrayOf(track, lit))
        // The track is inset from the bottom by the bar height, so it ends just above the bar
        // instead of running behind it.
        layer.setLayerInset(0, 0, 0, 0, height)
        // The bar is inset 3dp on each side, held at the fixed height and pinned to the bottom of
        // the view.
        layer.setLayerInset(1, 3f.px(density), 0, 3f.px(density), 0)
        layer.setLayerHeight(1, height)
        layer.setLayerGravity(1, Gravity.BOTTOM)
        view.background = layer
    }

    /**
     * Converts dp to px with density alone, not the UI scale. The top-bar pieces sized with it,
     * and their fixed 10.5 text, do not grow on wide screens the way the body does.
     */
    private fun Float.px(density: Float) = (this * density).toInt()

    /**
     * The back button is never selected, so its underline bar appears only while it has focus.
     */
    private fun paintBack(view: TextView, density: Float, focused: Boolean) {
        view.setTextColor(if (focused) Color.WHITE else LogoMenuButton.IDLE)
        underline(density, view, false, focused)
    }

    /**
     * Selection comes from the shared ref and focus from hasFocus on the focusable item. The
     * underline is drawn on child 0 (the icon-and-label row), so the bar spans the content rather
     * than the whole equal-width cell.
     */
    private fun paintTab(section: Ref.ObjectRef<String>, density: Float, name: String, item: LinearLayout) {
        val selected = name == section.element
        val focused = item.hasFocus()
        item.background = null
        val content = item.getChildAt(0)
        underline(density, content, selected, focused)
        // Selected or focused tabs are white; the rest use the idle menu colour. The selected
        // label is also bold, and the others use the medium sans-serif face.
        val color = if (selected || focused) Color.WHITE else LogoMenuButton.IDLE
        item.findViewWithTag<ImageView>("icon")?.setColorFilter(color)
        item.findViewWithTag<TextView>("label")?.apply {
            setTextColor(color)
            typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
    }

    /**
     * Repaints every tab, because one change of selection or focus affects both the old and the
     * new tab.
     */
    private fun repaint(tabs: LinkedHashMap<String, LinearLayout>, section: Ref.ObjectRef<String>, density: Float) {
        tabs.forEach { (name, item) -> paintTab(section, density, name, item) }
    }

    /**
     * Walks up the parent chain. A null view gives false, and so does a view from another tree,
     * since the walk stops when the parent is not a View.
     */
    private fun inside(view: View?, parent: View): Boolean {
        var node: View? = view
        while (node != null) {
            if (node === parent) return true
            node = node.parent as? View
        }
        return false
    }

    /**
     * Opens [name]: updates the heading, clears the page and lets [render] fill it.
     * Skipped when [name] is already shown, unless [force] is set.
     */
    private fun select(
        visible: Ref.ObjectRef<String>,
        current: Ref.ObjectRef<String>,
        onSection: (String) -> Unit,
        heading: LinearLayout,
        headingTitle: TextView,
        activity: Activity,
        headingSub: TextView,
        page: SettingsPage,
        render: (String, SettingsPage) -> Unit,
        scroll: ScrollView,
        tabs: LinkedHashMap<String, LinearLayout>,
        density: Float,
        name: String,
        force: Boolean = false,
    ) {
        // This guard stops a tab that is already shown from rebuilding its page when it gains
        // focus again. Only the forced calls from show() and rerender bypass it.
        if (!force && name == visible.element) return
        // After this line both refs hold the same name.
        current.element = name.also { visible.element = it }
        onSection(name)
        // sections without a heading hide the heading row
        val sub = headings[name]
        heading.visibility = if (sub == null) View.GONE else View.VISIBLE
        headingTitle.text = L10n.text(activity, name)
        // Sections without a heading get an empty subtitle here, but the whole row is already
        // hidden.
        headingSub.text = L10n.text(activity, sub.orEmpty())
        // Old views are removed first, then page.reset() runs before render fills the page again.
        page.removeAllViews()
        page.reset()
        render(name, page)
        // Each section opens scrolled to the top.
        scroll.scrollTo(0, 0)
        repaint(tabs, current, density)
    }

    /** The first focusable view under [view] with the given content description. */
    private fun find(view: View, description: CharSequence): View? {
        // Searches depth-first, parent before children in index order. The first focusable view
        // with an equal description wins, so later duplicates are never found.
        if (view.isFocusable && view.contentDescription == description) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) {
            find(view.getChildAt(i), description)?.let { return it }
        }
        return null
    }

    /** SUPPORT: WHATSAPP & TELEGRAM contact | ADD PLAYLIST: website, each part in its own colour. */
    fun footerLine(info: Info): CharSequence {
        // Each part is appended with an exclusive span, so its colour does not spread into text
        // appended later. With the default Info the result reads "SUPPORT:  WHATSAPP  &  TELEGRAM
        // @SUPPORTDESK   |   ADD PLAYLIST:  MEDIA.EXAMPLE". The contact is uppercased; the website
        // is not.
        val builder = SpannableStringBuilder()
        builder.append("SUPPORT:", ForegroundColorSpan(MUTED), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append("  ")
        builder.append("WHATSAPP", ForegroundColorSpan(GREEN), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append("  ")
        builder.append("&", ForegroundColorSpan(MUTED), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append("  ")
        builder.append("TELEGRAM", ForegroundColorSpan(BLUE), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append("  ")
        builder.append(info.contact.uppercase(), ForegroundColorSpan(0xFFFFFFFF.toInt()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append("   ")
        builder.append("|", ForegroundColorSpan(0xFF3A3A42.toInt()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append("   ")
        builder.append("ADD PLAYLIST:", ForegroundColorSpan(MUTED), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append("  ")
        builder.append(info.website, ForegroundColorSpan(YELLOW), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /** SUPPORT: WHATSAPP & TELEGRAM handle, each part in its own colour. */
    fun supportLine(handle: String = "@SUPPORTDESK"): CharSequence {
        // Builds the same coloured first half as footerLine, with the handle uppercased and in
        // white.
        val builder = SpannableStringBuilder()
        builder.append("SUPPORT:", ForegroundColorSpan(MUTED), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append("  ")
        builder.append("WHATSAPP", ForegroundColorSpan(GREEN), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append("  ")
        builder.append("&", ForegroundColorSpan(MUTED), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append("  ")
        builder.append("TELEGRAM", ForegroundColorSpan(BLUE), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append("  ")
        builder.append(handle.uppercase(), ForegroundColorSpan(Color.WHITE), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /**
     * Shows the panel. [render] fills the page for a section; it is called again
     * whenever the page asks to be rebuilt.
     */
    fun show(
        activity: Activity,
        info: Info = Info(),
        start: String? = null,
        onSection: (String) -> Unit = {},
        onColorKey: ((Int) -> Unit)? = null,
        onBackKey: () -> Boolean = { false },
        onCloseRequest: () -> Boolean = { false },
        render: (section: String, page: SettingsPage) -> Unit,
    ): Dialog {
        // Uses a Material theme without an action bar; the window is made full screen and opaque
        // in the show listener.
        val dialog = Dialog(activity, android.R.style.Theme_Material_NoActionBar)
        val configuration = activity.resources.configuration
        val scale = this.scale(configuration.screenWidthDp)
        val density = activity.resources.displayMetrics.density

        // Children are added top to bottom: header, separator, body panel (weight 1), separator,
        // footer.
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BG)
            tag = "settings-root"
        }
        // top bar: back button, section tabs, device ID
        val header = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(16f.px(density), 0, 18f.px(density), 0)
            tag = "settings-top"
            setBackgroundColor(VodTopBar.BAR_BG)
        }
        val back = TextView(activity).apply {
            // The label is uppercased with the first configured locale, so casing follows the
            // user's language rules.
            val glyph = "‹  ${L10n.text(activity, "Back").uppercase(configuration.locales[0])}"
            text = glyph
            textSize = 10.5f
            includeFontPadding = false
            letterSpacing = 0.04f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            tag = "settings-back"
            gravity = Gravity.CENTER
            isFocusable = true
            isClickable = true
            setPadding(6f.px(density), 0, 6f.px(density), 3f.px(density))
            paintBack(this, density, false)
            setOnFocusChangeListener { _, focused -> paintBack(this, density, focused) }
            // onCloseRequest can keep the dialog open by returning true. The Back key goes through
            // onBackKey instead.
            setOnClickListener { close(onCloseRequest, dialog) }
        }
        // The 26dp back button, tabs and ID sit inside the 30dp top bar, centred vertically.
        header.addView(back, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 26f.px(density)))
        val tabsCell = LinearLayout(activity).apply { tag = "settings-tabs" }
        header.addView(
            tabsCell,
            LinearLayout.LayoutParams(0, 26f.px(density), 1f).apply {
                marginStart = 12f.px(density)
                marginEnd = 12f.px(density)
            },
        )
        val deviceId = TextView(activity).apply {
            text = SpannableStringBuilder().apply {
                append("ID:", ForegroundColorSpan(MUTED), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                append("  ")
                append(macText(info.macCode))
            }
            textSize = 10.5f
            setTextColor(0xFFFFFFFF.toInt())
            setTypeface(null, Typeface.BOLD)
            includeFontPadding = false
            tag = "settings-id"
            gravity = Gravity.CENTER
            isSingleLine = true
            letterSpacing = 0.03f
            // Not focusable, so D-pad focus moves past the ID.
            isFocusable = false
            textDirection = View.TEXT_DIRECTION_LTR // the code must not flip in right-to-left locales
            setPadding(4f.px(density), 0, 0, 3f.px(density))
        }
        header.addView(deviceId, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 26f.px(density)))
        root.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 30f.px(density)))
        // separator under the top bar
        root.addView(View(activity).apply { setBackgroundColor(0xFF18181C.toInt()) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, max(1, dp(scale, density, 1f))))

        // the body: heading row over the scrolling page
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            tag = "settings-panel"
            setPadding(dp(scale, density, 16f), dp(scale, density, 8f), dp(scale, density, 16f), 0)
        }
        // Height 0 with weight 1 lets the body fill everything between the top bar and the footer.
        root.addView(panel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val heading = LinearLayout(activity).apply {
            gravity = Gravity.BOTTOM
        }
        val headingTitle = text(activity, scale, "", 15f, Color.WHITE, bold = true).apply {
            tag = "settings-heading"
        }
        val headingSub = text(activity, scale, "", 8.5f, MUTED).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        heading.addView(headingTitle)
        heading.addView(headingSub, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginStart = dp(scale, density, 8f)
        })
        panel.addView(heading, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(scale, density, 5f)
        })
        val page = SettingsPage(activity, scale)

        val scroll = ScrollView(activity).apply {
            id = View.generateViewId()
            // Fill-viewport stretches a short page to the visible height. With clipToPadding off,
            // content can scroll into the bottom padding.
            isFillViewport = true
            addView(page)
            isVerticalScrollBarEnabled = false
            clipToPadding = false
            setPadding(0, 0, 0, dp(scale, density, 6f))
        }
        panel.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // separator above the footer
        root.addView(View(activity).apply { setBackgroundColor(0xFF18181C.toInt()) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, max(1, dp(scale, density, 1f))))

        val footer = FrameLayout(activity).apply { tag = "settings-footer" }
        // Single-line, centred and left-to-right, so the coloured parts keep their order in
        // right-to-left locales.
        val support = text(activity, scale, footerLine(info), 8.8f, Color.WHITE, bold = true).apply {
            tag = "settings-support"
            letterSpacing = 0.04f
            gravity = Gravity.CENTER
            isSingleLine = true
            isFocusable = false
            textDirection = View.TEXT_DIRECTION_LTR
            setPadding(dp(scale, density, 16f), 0, dp(scale, density, 16f), 0)
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0x1422C55E, CARD, CARD, 0x10FFE600),
            ).apply {
                cornerRadius = dp(scale, density, 11f).toFloat()
                setStroke(max(1, dp(scale, density, 1f)), 0xFF2C2C33.toInt())
            }
        }
        // The 22dp pill is centred in the 30dp footer.
        footer.addView(support, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(scale, density, 22f), Gravity.CENTER))
        root.addView(footer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(scale, density, 30f)))

        // one tab per section: icon and label; focusing a tab opens its section
        val sections = categories
        var current = Ref.ObjectRef<String>().apply {
            // A start value that is not in categories is ignored rather than failing.
            element = start?.takeIf { it in categories } ?: categories.first()
        }
        // the section whose page is currently built
        val visible = Ref.ObjectRef<String>()

        // Insertion order matches the tab order. tabItems is also passed into select() for
        // repainting before it is fully built, but no select() runs until all tabs exist.
        val tabItems = LinkedHashMap<String, LinearLayout>()
        sections.forEachIndexed { index, name ->
            val item = LinearLayout(activity).apply {
                gravity = Gravity.CENTER
                isFocusable = true
                isClickable = true
                tag = "settings-tab-$name"
                // The description is localised the same way as the visible label.
                contentDescription = L10n.text(activity, name)
                setPadding(dp(scale, density, 5f), 0, dp(scale, density, 5f), 0)
            }
            val content = LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(4f.px(density), 0, 4f.px(density), 3f.px(density))
                tag = "content" // paintTab underlines this, not the item
            }
            content.addView(
                ImageView(activity).apply {
                    // Throws here if a category has no icon.
                    setImageResource(icons.getValue(name))
                    tag = "icon"
                    scaleType = ImageView.ScaleType.FIT_CENTER
                },
                LinearLayout.LayoutParams(13f.px(density), 13f.px(density)).apply {
                    marginEnd = 5f.px(density)
                },
            )
            content.addView(
                TextView(activity).apply {
                    text = L10n.text(activity, name)
                    textSize = 10.5f
                    setTextColor(Color.WHITE)
                    includeFontPadding = false
                    tag = "label"
                    letterSpacing = 0.04f
                    isSingleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                },
            )
            item.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
            item.setOnClickListener {
                select(visible, current, onSection, heading, headingTitle, activity, headingSub, page, render, scroll, tabItems, density, name)
            }
            // Moving D-pad focus across the tabs opens each section as focus lands on it. The
            // repaint also runs on focus loss, so the underline leaves the tab that lost focus.
            item.setOnFocusChangeListener { _, focused ->
                if (focused) select(visible, current, onSection, heading, headingTitle, activity, headingSub, page, render, scroll, tabItems, density, name)
                repaint(tabItems, current, density)
            }
            tabItems[name] = item
            // Each tab gets an equal share of the strip, with a 4dp gap before every tab after the
            // first.
            tabsCell.addView(item, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                if (index > 0) marginStart = dp(scale, density, 4f)
            })
        }

        // Lets the page repaint the tabs without rebuilding anything. The rerender below reads the
        // focused control's description before select() removes it.
        page.refreshSidebar = { repaint(tabItems, current, density) }
        // rebuild the current section; focus returns to the same control when it was inside the page
        page.rerender = {
            val description = dialog.currentFocus?.takeIf { inside(it, page) }?.contentDescription
            select(visible, current, onSection, heading, headingTitle, activity, headingSub, page, render, scroll, tabItems, density, current.element, force = true)
            if (description != null) find(page, description)?.requestFocus()
        }

        // The handler passed to BackCompat dismisses unless onBackKey returns true, the same rule
        // as the KEYCODE_BACK branch below.
        BackCompat.register(dialog) { if (!onBackKey()) dialog.dismiss() }
        dialog.setOnKeyListener { _, keyCode, event ->
            // colour keys close the panel and go to the host
            if (keyCode in RemoteColorKeys.CODES && onColorKey != null) {
                if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                    dialog.dismiss()
                    onColorKey(keyCode)
                }
                return@setOnKeyListener true
            }
            // Back is consumed in both directions and acts only on an uncancelled up, so a long
            // press or cancelled press does not close the panel.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_UP && !event.isCanceled && !onBackKey()) dialog.dismiss()
                return@setOnKeyListener true
            }
            // Only key-down events are used for the focus rules below; all other actions go to
            // default handling.
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val focus = dialog.currentFocus
            // a text field keeps left/right for its cursor
            if (focus is EditText &&
                (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
            ) return@setOnKeyListener false
            when (keyCode) {
                // up from the top of the page goes to the selected tab
                KeyEvent.KEYCODE_DPAD_UP ->
                    if (inside(focus, page) && FocusFinder.getInstance().findNextFocus(page, focus, View.FOCUS_UP) == null) {
                        tabItems[current.element]?.requestFocus()
                        return@setOnKeyListener true
                    }
                // down from the top bar goes into the page
                KeyEvent.KEYCODE_DPAD_DOWN ->
                    if (inside(focus, header)) {
                        // From the back button or any tab, down goes to the page's first focusable
                        // control.
                        page.firstFocusable()?.requestFocus()
                        return@setOnKeyListener true
                    }
                // left/right stop at the page's edges
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT ->
                    if (inside(focus, page) && FocusFinder.getInstance().findNextFocus(
                            page,
                            focus,
                            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) View.FOCUS_LEFT else View.FOCUS_RIGHT,
                        ) == null
                    ) {
                        // Consuming the key at a side edge keeps focus from leaving the page
                        // sideways.
                        return@setOnKeyListener true
                    }
            }
            // All other keys use the default focus search.
            false
        }
        dialog.setContentView(root)
        app.lordalix.SafeArea.apply(root)
        // The forced select builds the starting page before the dialog is shown. The page is
        // therefore ready when the tab takes focus on show.
        select(visible, current, onSection, heading, headingTitle, activity, headingSub, page, render, scroll, tabItems, density, current.element, force = true)
        // When focus lands on the current tab, its focus listener calls select() with the name
        // already visible. That call is skipped, so the page is not rebuilt and the tabs are only
        // repainted.
        dialog.setOnShowListener {
            // opaque full-screen window with the system bars hidden
            dialog.window?.let { window ->
                window.setBackgroundDrawable(GradientDrawable().apply { setColor(BG) })
                // Forces the window to match the parent in both directions after it is attached.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
            tabItems[current.element]?.requestFocus()
        }
        dialog.show()
        return dialog
    }

    private fun close(onCloseRequest: () -> Boolean, dialog: Dialog) {
        // The callback gets the first say; the dialog is dismissed only when it returns false.
        if (!onCloseRequest()) dialog.dismiss()
    }

}
