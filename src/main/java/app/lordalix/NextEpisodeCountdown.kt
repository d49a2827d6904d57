/*
 * Shows a small undimmed panel in the bottom end corner that counts down from ten seconds and then
 * plays the next episode, unless the user picks Play now or Cancel first. A main-thread Handler
 * reposts one Runnable each second. The countdown and both buttons end by dismissing, and the
 * dismiss listener removes any pending tick, so neither callback fires after the panel closes.
 */
package app.lordalix

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout

class NextEpisodeCountdown(
    activity: Activity,
    next: Entry,
    label: String,
    private val playNow: () -> Unit,
    private val cancelled: () -> Unit
) : Dialog(activity, android.R.style.Theme_Material_NoActionBar) {
    private val ui = Ui(activity)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Trace: it is shown as 10, after one second it becomes 9 and the title updates, and on the
     * tenth tick it reaches 0 and playNow runs.
     */
    private var seconds = 10
    private val title = ui.text("", 15f, ui.muted)
    private val tick = object : Runnable {
        override fun run() {
            if (--seconds <= 0) {
                dismiss()
                playNow()
            } else {
                title.text = "Next episode in $seconds"
                handler.postDelayed(this, 1_000)
            }
        }
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val play = ui.row {
            dismiss()
            playNow()
        }.apply {
            tag = "next-play"
            background = ui.bg(ui.accent, 12)
            addView(ui.text("▶  Play now", 15f, Color.WHITE, true))
        }
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), ui.dp(16), ui.dp(20), ui.dp(16))
            background = ui.bg(ui.sheet, 16, ui.stroke)
            tag = "next-episode"
            title.text = "Next episode in $seconds"
            addView(title)
            addView(ui.text(label, 18f, Color.WHITE, true).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, ui.dp(4), 0, ui.dp(12))
            })
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(play, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(46)).apply { marginEnd = ui.dp(10) })
                addView(ui.row { dismiss(); cancelled() }.apply {
                    tag = "next-cancel"
                    addView(ui.text("Cancel", 15f))
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(46)))
            })
        }
        setContentView(root)
        setOnDismissListener { handler.removeCallbacks(tick) }
        // The focus request is posted, so it runs once the button is attached.
        play.post { play.requestFocus() }
    }

    override fun show() {
        super.show()
        window?.setLayout(ui.dp(380), LinearLayout.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.BOTTOM or Gravity.END)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        // x and y offset the panel from the bottom and end edges chosen by the gravity, and a zero
        // dim amount leaves the content behind fully visible.
        window?.attributes = window?.attributes?.apply {
            x = ui.dp(32)
            y = ui.dp(96)
            dimAmount = 0f
        }
        // The countdown starts only when the panel is shown, so building the dialog without
        // showing it never triggers playNow.
        handler.postDelayed(tick, 1_000)
    }
}
