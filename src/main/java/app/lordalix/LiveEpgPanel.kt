/*
 * Builds a bottom-aligned live-guide footer: a channel title, a NOW row, a thin progress bar and a
 * NEXT row, drawn over a dark vertical gradient. Text sizes, padding and margins are fractions of
 * the panel's own height, recomputed in onSizeChanged, so whoever sizes the panel sets its whole
 * type scale. Call labels() before show(), because show() copies nowText, nextText, emptyLabel and
 * detailsLabel into the visible text and the spoken contentDescription. Focus changes repaint the
 * background with rounded corners and a stroke, and hintText exposes a one-line hint for callers.
 */
package app.lordalix

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.text.DateFormat
import java.util.Date

/**
 * Live-guide footer with compact NOW/NEXT rows and a programme-progress line.
 */
class LiveEpgPanel(context: Context) : LinearLayout(context) {

    companion object {
        const val HEIGHT_SHARE = 0.27f
        val NOW_RED = Color.rgb(255, 77, 88)
        val NEXT_LABEL = Color.rgb(154, 154, 164)
        val SOFT = Color.rgb(185, 185, 194)
    }

    private val title = line(bold = true, color = Color.WHITE)
    private val nowLabel = line(bold = true, color = NOW_RED)
    private val nowTitle = line(bold = true, color = Color.WHITE)
    private val nowTime = line(bold = false, color = SOFT)
    /**
     * Horizontal style gives a determinate bar, and init sets its maximum to 1,000 to match the
     * scale that LiveEpgProgress returns.
     */
    private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val nextLabel = line(bold = true, color = NEXT_LABEL)
    private val nextTitle = line(bold = false, color = Color.rgb(214, 214, 220))
    private val nextTime = line(bold = false, color = SOFT)

    /**
     * These must stay after the TextView properties, because initializers run in order and row()
     * adds the views as children, so they must already exist.
     */
    private val nowRow = row(nowLabel, nowTitle, nowTime)
    private val nextRow = row(nextLabel, nextTitle, nextTime)

    /**
     * These four strings are defaults until labels() replaces them; show() reads them on every
     * call.
     */
    private var detailsLabel = "Programme information"
    private var nowText = "NOW"
    private var nextText = "NEXT"
    private var emptyLabel = "No programme information"

    /**
     * The hint is reassigned by both labels() and show(), so it reflects whichever call ran last.
     */
    var hintText = "OK  ·  Programme information"
        private set

    init {
        orientation = VERTICAL
        gravity = Gravity.BOTTOM
        isFocusable = true
        isClickable = true
        id = View.generateViewId()
        tag = "live-epg-panel"

        addView(title, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(nowRow, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // A scale of 1,000 gives per-mille resolution; for example, a programme that is halfway
        // through gets progress 500.
        progress.max = 1_000
        progress.progressTintList = ColorStateList.valueOf(Color.rgb(255, 52, 77))
        progress.progressBackgroundTintList = ColorStateList.valueOf(Color.argb(90, 255, 255, 255))
        // The bar is 2.5dp converted to pixels, with a floor of 2px: density 1.0 gives 2.5,
        // truncated to 2, and density 2.0 gives 5.
        addView(progress, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (resources.displayMetrics.density * 2.5f).toInt().coerceAtLeast(2)))
        addView(nextRow, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        nowLabel.text = nowText
        nextLabel.text = nextText
        listOf(nowLabel, nextLabel).forEach { it.letterSpacing = 0.08f }

        // This sets the unfocused background at creation, and the listener then repaints it on
        // every focus change.
        paint(false)
        setOnFocusChangeListener { _, focused -> paint(focused) }
    }

    /**
     * Text stays on one line and is cut with an ellipsis at the end, so a long title never wraps
     * and changes the row height.
     */
    private fun line(bold: Boolean, color: Int): TextView = TextView(context).apply {
        setTextColor(color)
        gravity = Gravity.CENTER_VERTICAL
        setSingleLine(true)
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
        setShadowLayer(3f, 0f, 1f, Color.BLACK)
        setTypeface(null, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    private fun row(label: TextView, body: TextView, time: TextView): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(label, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Zero width with weight 1 lets the title take only the space left between the label and
        // the time, so the title is the part that gets ellipsized.
        addView(body, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        addView(time, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Each call replaces the background with a new gradient, from transparent at the top to nearly
     * opaque black at the bottom. Only the focused state adds a 6dp corner radius and a 2dp
     * stroke, which is at least 1px.
     */
    private fun paint(focused: Boolean) {
        val density = resources.displayMetrics.density
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.TRANSPARENT, Color.argb(150, 0, 0, 0), Color.argb(225, 0, 0, 0))
        ).apply {
            cornerRadius = if (focused) 6f * density else 0f
            if (focused) setStroke((2f * density).toInt().coerceAtLeast(1), Color.rgb(255, 52, 77))
        }
    }

    /**
     * Every metric is scaled from the new size. For example, with h = 200 the bottom padding is
     * 21px, the title text is 23.2px, the row margins are 9px and the title side padding is 16px.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val horizontalPadding = (w * 0.033f).toInt()
        setPadding(horizontalPadding, 0, horizontalPadding, (h * 0.105f).toInt())
        setScaledTextSize(h, title, 0.116f)
        setScaledTextSize(h, nowTitle, 0.102f)
        setScaledTextSize(h, nextTitle, 0.093f)
        setScaledTextSize(h, nowLabel, 0.081f)
        setScaledTextSize(h, nextLabel, 0.081f)
        setScaledTextSize(h, nowTime, 0.088f)
        setScaledTextSize(h, nextTime, 0.088f)
        val rowMargin = (h * 0.047f).toInt()
        var marginChanged = false
        // A top margin is written only when it differs, so an unchanged size does not trigger
        // another layout.
        listOf(nowRow, progress, nextRow).forEach { view ->
            val params = view.layoutParams as LayoutParams
            if (params.topMargin != rowMargin) {
                params.topMargin = rowMargin
                view.layoutParams = params
                marginChanged = true
            }
        }
        // Side padding on the titles keeps them visually apart from the label on the left and the
        // time on the right.
        val titlePadding = (h * 0.08f).toInt()
        listOf(nowTitle, nextTitle).forEach {
            it.setPadding(titlePadding, 0, titlePadding, 0)
        }
        // The layout request is posted to run after the current size-change pass, so the new
        // margins take effect in a later pass.
        if (marginChanged) post { requestLayout() }
    }

    private fun setScaledTextSize(containerHeight: Int, view: TextView, share: Float) {
        // Sizes are set in raw pixels and never fall below 1px, so a zero-height panel still gets
        // a valid text size.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (containerHeight * share).coerceAtLeast(1f))
    }

    /**
     * The NOW and NEXT labels are uppercased ("Now" becomes "NOW"), and the hint is rebuilt from
     * the details text.
     */
    fun labels(now: String, next: String, empty: String, details: String) {
        detailsLabel = details
        nowText = now.uppercase()
        nextText = next.uppercase()
        emptyLabel = empty
        nowLabel.text = nowText
        nextLabel.text = nextText
        hintText = "OK  ·  $details"
    }

    /**
     * With a null guide, both times are empty, the NOW title shows emptyLabel, the NEXT title
     * shows "—" and progress is 0. A non-blank description of the current programme replaces the
     * default hint.
     */
    fun show(channel: String, guide: EpgGuide.Guide?) {
        val fmt = android.text.format.DateFormat.getTimeFormat(context)
        hintText = guide?.now?.description?.takeIf { it.isNotBlank() } ?: "OK  ·  $detailsLabel"
        title.text = channel
        nowTime.text = showRange(fmt, guide?.now)
        nextTime.text = showRange(fmt, guide?.next)
        nowTitle.text = guide?.now?.title ?: emptyLabel
        nextTitle.text = guide?.next?.title ?: "—"
        // Wall-clock milliseconds are divided down to epoch seconds so they match the programme's
        // start and end fields.
        val progressValue = guide?.now?.let {
            LiveEpgProgress.value(System.currentTimeMillis() / 1_000L, it.startEpochSeconds, it.endEpochSeconds)
        } ?: 0
        progress.progress = progressValue
        // Accessibility text joins the channel, both rows and the hint with ". ", so it uses the
        // label and time texts already set above.
        contentDescription = listOf(channel, "$nowText ${nowTime.text}", nowTitle.text, "$nextText ${nextTime.text}", nextTitle.text, hintText).joinToString(". ")
    }

    /**
     * Epoch seconds are multiplied by 1,000 for Date and formatted with the device's time format;
     * a null programme yields an empty string.
     */
    private fun showRange(format: DateFormat, program: EpgGuide.Program?): String = program?.let {
        "${format.format(Date(it.startEpochSeconds * 1_000L))}–${format.format(Date(it.endEpochSeconds * 1_000L))}"
    }.orEmpty()
}
