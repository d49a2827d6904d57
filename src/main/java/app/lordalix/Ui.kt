/*
 * Builds styled views in code from one palette, keyed to the density captured when the Ui is
 * created. Every builder draws its background through bg, and row and round replace that
 * background on each focus change so that D-pad focus is visible. The top-level Activity.dp
 * repeats the same conversion for code that has no Ui instance.
 */
package app.lordalix

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

/**
 * Small programmatic-View helpers with a shared color palette.
 */
internal class Ui(val context: Context) {
    /**
     * Read once at construction; later configuration changes are not picked up by this instance.
     */
    val density = context.resources.displayMetrics.density

    val sheet = Color.rgb(21, 21, 27)
    val card = Color.rgb(30, 30, 38)
    val stroke = Color.rgb(48, 48, 58)
    val accent = Color.rgb(229, 9, 20)
    val accentSoft = Color.rgb(64, 22, 30)
    val muted = Color.rgb(170, 170, 180)

    fun dp(v: Int) = (v * density).toInt()

    /**
     * radius and width are in dp; a border of 0 means no stroke, so a fully transparent colour
     * cannot be used as a stroke; bg(card, 12, stroke) gives 12 dp corners with a 1 dp outline.
     */
    fun bg(color: Int, radius: Int = 14, border: Int = 0, width: Int = 1) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radius).toFloat()
            if (border != 0) setStroke(dp(width), border)
        }

    fun text(value: String, size: Float, color: Int = Color.WHITE, bold: Boolean = false) =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            if (bold) setTypeface(null, Typeface.BOLD)
        }

    fun row(click: () -> Unit) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = true
        isClickable = true
        setPadding(dp(16), dp(10), dp(16), dp(10))
        background = bg(card, 12, stroke)
        // Focused rows get the soft accent fill with a 2 dp accent outline; losing focus restores
        // exactly the initial card background.
        setOnFocusChangeListener { _, focused ->
            background = bg(
                if (focused) accentSoft else card, 12,
                if (focused) accent else stroke,
                if (focused) 2 else 1
            )
        }
        setOnClickListener { click() }
    }

    fun pill(label: String) = text(label, 13f).apply {
        setPadding(dp(14), dp(5), dp(14), dp(5))
        background = bg(accentSoft, 20)
    }

    fun round(label: String, click: () -> Unit) = TextView(context).apply {
        text = label
        textSize = 22f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        isFocusable = true
        isClickable = true
        background = bg(accentSoft, 28)
        setOnFocusChangeListener { _, focused ->
            background = bg(if (focused) accent else accentSoft, 28, if (focused) Color.WHITE else 0, 2)
        }
        setOnClickListener { click() }
    }

    fun switch(on: Boolean, changed: (Boolean) -> Unit) = Switch(context).apply {
        isChecked = on
        // Attached after isChecked is set, so the initial value does not trigger changed.
        setOnCheckedChangeListener { _, v -> changed(v) }
    }

    fun icon(res: Int) = ImageView(context).apply {
        setImageResource(res)
        setColorFilter(Color.WHITE)
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
}

/** [v] dp in whole pixels, converted as [Ui.dp] does. */
internal fun Activity.dp(v: Int) = (v * resources.displayMetrics.density).toInt()
