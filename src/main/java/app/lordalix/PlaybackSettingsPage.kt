/*
 * Builds the playback settings screen inside a caller-supplied LinearLayout, as section headers
 * followed by rows that either flip a switch or open a choice dialog. Each setting change is
 * written to PlaybackPrefs and then reported through the caller's changed callback. Rows that show
 * a value then rebuild the whole page, so pills and subtitles reread the stored prefs. The pick
 * and orderedLanguages dialogs hand their result back through callbacks and never write prefs
 * themselves.
 */
package app.lordalix

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.Toast

/** Playback settings (audio, subtitles, countdown).
 *  Content is built into a container LinearLayout. */
object PlaybackSettingsPage {
    fun build(activity: Activity, content: LinearLayout, changed: () -> Unit) {
        val ui = Ui(activity)
        val prefs = PlaybackPrefs(activity)
        val audioChoices = audioChoices()
        lateinit var rebuild: () -> Unit
        // Clearing must come before the recursive build, or every rebuild would append a second
        // copy of all rows under the old ones.
        rebuild = {
            content.removeAllViews()
            build(activity, content, changed) // re-render current values
        }
        fun section(title: String) {
            val header = LinearLayout(activity)
            header.addView(
                ui.text(title.uppercase(), 13f, ui.muted).apply {
                    letterSpacing = 0.08f
                    setPadding(ui.dp(4), ui.dp(14), 0, ui.dp(6))
                },
            )
            content.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        fun item(
            title: String,
            subtitle: String,
            value: String? = null,
            checked: Boolean? = null,
            onToggle: ((Boolean) -> Unit)? = null,
            onTap: (() -> Unit)? = null,
        ): View {
            // The row click handler captures sw before it is assigned. Only rows with checked !=
            // null assign it, and the handler only reads it in that case. Tapping the row flips
            // the switch rather than calling onToggle directly.
            lateinit var sw: Switch
            val row = ui.row {
                if (checked != null) sw.isChecked = !sw.isChecked else onTap?.invoke()
            }
            row.addView(
                LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(ui.text(title, 16f))
                    addView(ui.text(subtitle, 13f, ui.muted))
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            if (value != null) {
                val pill = ui.pill(value).apply { tag = "value" }
                row.addView(pill, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = ui.dp(10) })
            }
            if (checked != null) {
                sw = ui.switch(checked) { on ->
                    onToggle?.invoke(on)
                    changed()
                }
                sw.isFocusable = false // row handles the click
                row.addView(sw)
            } else {
                // Rows without a switch get a chevron to mark them as tap-to-open.
                row.addView(
                    ui.text("›", 22f, ui.muted).apply { setPadding(ui.dp(12), 0, 0, 0) },
                )
            }
            content.addView(
                row,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = ui.dp(8) },
            )
            return row
        }

        // ---------------- Audio ----------------
        section("Audio")
        item(
            "VOD audio", "Preferred audio language",
            value = PlaybackPrefs.languageName(prefs.vodAudio),
            onTap = { pick(activity, "VOD audio", audioChoices, prefs.vodAudio) {
                // The order is store, notify, then rebuild, so the rebuilt pill shows the newly
                // stored code.
                prefs.vodAudio = it; changed(); rebuild()
            } },
        )
        item(
            "Dolby", "Prefer Dolby audio tracks",
            checked = prefs.preferDolby, onToggle = { prefs.preferDolby = it },
        )

        // ---------------- Subtitles ----------------
        section("Subtitles")
        // Subtitle choices are "original" plus the OpenSubtitles language keys, which is a
        // different list from audioChoices.
        item(
            "VOD subtitles", "Preferred subtitle language",
            value = PlaybackPrefs.languageName(prefs.vodSubtitle),
            onTap = {
                val langs = listOf("original") + OpenSubtitles.LANGUAGES.keys
                pick(activity, "VOD subtitles", langs, prefs.vodSubtitle, chosen = {
                    prefs.vodSubtitle = it; changed(); rebuild()
                })
            },
        )
        item(
            "Play next episode automatically",
            "Starts the Next episode countdown at the end of each episode",
            checked = prefs.autoNextEpisode, onToggle = { prefs.autoNextEpisode = it },
        )
        item(
            "Subtitles on by default",
            "Use subtitles in your languages automatically at start. " +
                "Built-in tracks always come before OpenSubtitles.",
            checked = prefs.subtitlesOnByDefault,
            onToggle = { prefs.subtitlesOnByDefault = it },
        )
        // The sizes 10..40 step 2 give 16 choices (10, 12, … 40). If the stored size is odd or out
        // of range, indexOf finds nothing and pick highlights the first entry, 10.
        item(
            "Subtitle size", "Subtitle text size",
            value = "${prefs.styleSize} sp",
            onTap = {
                val sizes = (10..40 step 2).map { it.toString() }
                pick(activity, "Subtitle size", sizes, prefs.styleSize.toString(), label = { "$it sp" }) {
                    // The codes here are the generated digit strings, so toInt parses them back to
                    // the stored size.
                    prefs.styleSize = it.toInt(); changed(); rebuild()
                }
            },
        )
        // The subtitle line lists the stored languages in priority order, e.g. "Up to 3, in
        // priority order: English, French".
        item(
            "Subtitle languages",
            "Up to 3, in priority order: " +
                prefs.subtitleLanguages.joinToString(", ") { PlaybackPrefs.languageName(it) },
            onTap = {
                orderedLanguages(activity, prefs.subtitleLanguages) {
                    prefs.subtitleLanguages = it; changed(); rebuild()
                }
            },
        )
        item(
            "OpenSubtitles & AI translation", "API keys and account",
            onTap = { SubtitleAccountDialog.show(activity) },
        )
    }

    // Audio choices: "original", every SubtitleTranslator target except "ckb",
    // then a few extra languages.
    fun audioChoices(): List<String> {
        val others = SubtitleTranslator.TARGETS.keys.filterNot { it == "ckb" }
        return listOf("original") + others + listOf("hi", "ur")
    }

    /**
     * Shows a single-choice dialog. The current code is preselected, and a code not in the list
     * falls back to index 0. Tapping an item passes its code to chosen and closes the dialog at
     * once. Cancel calls nothing.
     */
    internal fun pick(
        activity: Activity,
        title: String,
        codes: List<String>,
        current: String,
        label: (String) -> String = { PlaybackPrefs.languageName(it) },
        chosen: (String) -> Unit,
    ) {
        // labels stay index-aligned with codes, so the clicked index maps straight back through
        // codes[which].
        val labels = codes.map(label).toTypedArray()
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setSingleChoiceItems(labels, codes.indexOf(current).coerceAtLeast(0)) { dialog, which ->
                chosen(codes[which])
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Multi-select, capped at 3, preserving selection order (order = priority). */
    internal fun orderedLanguages(activity: Activity, current: List<String>, chosen: (List<String>) -> Unit) {
        val codes = OpenSubtitles.LANGUAGES.keys.toList()
        // The list order in the dialog comes from LANGUAGES, while selected keeps the order the
        // user ticked things in. That order is the priority.
        val selected = current.toMutableList()
        val labels = codes.map { PlaybackPrefs.languageName(it) }.toTypedArray()
        // Stored codes that are not in LANGUAGES stay in selected but have no checkbox, so they
        // cannot be unticked here.
        val checks = BooleanArray(codes.size) { codes[it] in selected }
        // The listener reads dialog, which is assigned only when show() returns. The listener
        // fires only on user clicks after that.
        lateinit var dialog: AlertDialog
        // OK passes selected, or ["en"] when nothing is ticked. Cancel drops all changes.
        dialog = AlertDialog.Builder(activity)
            .setTitle("Subtitle languages (max 3, in order)")
            .setMultiChoiceItems(labels, checks) { _, which, isChecked ->
                if (isChecked) {
                    // Ticking a fourth language is undone in both the ListView and the checks
                    // array, so the visible state and the array agree. For example, with [en, fr,
                    // de] selected, ticking es leaves it unticked and shows a toast.
                    if (selected.size >= 3) {
                        dialog.listView.setItemChecked(which, false)
                        checks[which] = false
                        Toast.makeText(activity, "Up to 3 languages", Toast.LENGTH_SHORT).show()
                        return@setMultiChoiceItems
                    }
                    // New picks are appended, which makes them the lowest priority.
                    selected += codes[which]
                } else {
                    // Unticking removes the code and moves later picks up, e.g. [en, fr, de]
                    // becomes [en, de] when fr is unticked.
                    selected -= codes[which]
                }
                // The title shows the live priority order and falls back to a hint when the
                // selection is empty.
                dialog.setTitle(
                    "Order: " + selected.joinToString(" › ") { PlaybackPrefs.languageName(it) }
                        .ifEmpty { "choose up to 3" },
                )
            }
            .setPositiveButton("OK") { _, _ -> chosen(selected.ifEmpty { listOf("en") }) }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
