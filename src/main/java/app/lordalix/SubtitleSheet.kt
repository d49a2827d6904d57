/*
 * Builds a full-screen dialog for choosing the video's subtitle and audio tracks, finding and
 * downloading subtitles online, optionally translating one with an AI service, and adjusting
 * subtitle style. The left column has two pages: an overview, where page is null, and a release
 * list for one language, where page holds that language code. Network work runs on the single
 * worker thread. Its results return to the main thread through post(), which drops them once
 * generation has moved on or the sheet is gone. show() must come before any search or download,
 * because it restarts the worker after a dismiss and starts the search; the host supplies the
 * tracks and receives every choice.
 */
package app.lordalix

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.concurrent.Executors

/**
 * With focusAudio set, the init block moves focus into the audio grid: to the selected track's
 * cell, or to the first cell if none is selected.
 */
class SubtitleSheet(
    private val activity: Activity,
    private val host: SubtitleHost,
    private val focusAudio: Boolean = false,
) : Dialog(activity, android.R.style.Theme_Material_NoActionBar) {
    /**
     * ARGB colors shared by rowBackground, topButton, styleStep, styleCard and toggle.
     */
    companion object {
        const val BG = 0xF8060608.toInt(); const val CARD = 0xFF151518.toInt()
        const val STROKE = 0xFF232328.toInt(); const val RED = 0xFFFF2433.toInt()
        const val RED_SOFT = 0xFF4A0D14.toInt(); const val SELECTED = 0xFFE3101E.toInt()
        const val SELECTED_EDGE = 0xFFFF4D58.toInt()
    }
    private val ui = Ui(activity)
    private val prefs = PlaybackPrefs(activity)
    private val account = SubtitleAccount(activity)
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread, so a search and later downloads run one at a time, in submission order. Dismiss
     * shuts it down; show() starts a new one.
     */
    private var worker = Executors.newSingleThreadExecutor()
    private val deviceLanguage = SubtitleLanguageOrder.deviceLanguage()
    private val title = ui.text("Subtitles", 14f, Color.WHITE, true)
    private val leftPanel = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val leftScroll = ScrollView(activity).apply {
        isVerticalScrollBarEnabled = false
    }
    private val rightPanel = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val audioPanel = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val audioScroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = false }
    private val preview = TextView(activity)
    /**
     * Null shows the overview; otherwise a language code whose releases are listed. The header
     * arrow, the back key and the back callback all reset it to null rather than closing the
     * sheet.
     */
    private var page: String? = null
    /**
     * Raised by search, download and dismiss; a posted block runs only if the request number it
     * captured still equals this value.
     */
    private var generation = 0
    /**
     * Volatile because the translator reads it on the worker thread through the cancelled lambda
     * in download.
     */
    @Volatile private var cancelled = false
    /**
     * Null means no search has finished yet; an empty list means the search found nothing. Both
     * show a different note.
     */
    private var results: List<OpenSubtitles.Result>? = null
    /**
     * renderLeft checks this before results, so an error hides any earlier results.
     */
    private var searchError: String? = null
    /**
     * Drawn as a status line at the top of the left column on every renderLeft; assigned only
     * through setBusy.
     */
    private var busy: String? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BG)
            tag = "subtitle-sheet"
            setPadding(ui.dp(14), ui.dp(4), ui.dp(14), ui.dp(8))
        }
        val header = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(topButton("←", "sheet-back") {
                if (page != null) { page = null; renderLeft() } else dismiss()
            }, LinearLayout.LayoutParams(ui.dp(28), ui.dp(28)))
            addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = ui.dp(8)
            })
            // The year is added in parentheses only when the query has one.
            val h = host.query()
            addView(small("· ${h.title}${h.year?.let { " ($it)" }.orEmpty()}", 11f, 0xFF9A9AA6.toInt()).apply {
                setPadding(ui.dp(6), 0, 0, 0)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(topButton("✕", "sheet-close") { dismiss() },
                LinearLayout.LayoutParams(ui.dp(28), ui.dp(28)))
        }
        root.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(28)))

        val body = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        leftScroll.addView(leftPanel)
        body.addView(leftScroll, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.6f))
        body.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(sectionLabel("Audio").apply { tag = "audio-label" })
            audioScroll.addView(audioPanel)
            addView(audioScroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(sectionLabel("Subtitle style").apply { tag = "style-label" })
            addView(rightPanel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(FrameLayout(activity).apply {
                background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    intArrayOf(0xFF2B2A3A.toInt(), 0xFF1B2430.toInt())).apply { cornerRadius = ui.dp(6).toFloat() }
                preview.text = "Preview: Where are we going?"; preview.gravity = Gravity.CENTER
                preview.setShadowLayer(4f, 0f, 1f, Color.BLACK); preview.tag = "style-preview"
                addView(preview, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(25)).apply { topMargin = ui.dp(4) })
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply { marginStart = ui.dp(12) })
        root.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = ui.dp(2) })
        setContentView(root); SafeArea.apply(root)
        // While a language page is open, both the down and up events of BACK are consumed, but
        // only the up event returns to the overview. On the overview the listener returns false,
        // so the dialog's default back handling runs.
        setOnKeyListener { _, code, event ->
            if (code == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP &&
                page != null) {
                page = null; renderLeft(); true
            } else code == KeyEvent.KEYCODE_BACK && page != null
        }
        BackCompat.register(this) {
            if (page != null) { page = null; renderLeft() } else onBackPressed()
        }
        // All three panels must exist before the focus lookup below, which finds the audio cells
        // by tag.
        renderLeft(); renderAudio(); renderStyle()
        if (focusAudio) (audioPanel.findViewWithTag<View>("audio-selected")
            ?: audioPanel.findViewWithTag<View>("audio-0"))?.requestFocus()
    }

    /**
     * Single-line label that is cut off with an ellipsis at the end.
     */
    private fun small(text: String, size: Float = 11.5f, color: Int = 0xFFE9E9EE.toInt()) =
        ui.text(text, size, color).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    private fun sectionLabel(text: String) = ui.text(text, 9f, 0xFF9A9AA6.toInt()).apply {
        isAllCaps = true; letterSpacing = .08f; setPadding(ui.dp(2), ui.dp(3), 0, ui.dp(3))
    }
    /**
     * Selection wins over focus. A selected row that gains focus keeps its fill and swaps to a
     * white 2 dp edge; an unselected focused row gets the soft red fill.
     */
    private fun rowBackground(selected: Boolean, focused: Boolean) = when {
        selected -> ui.bg(SELECTED, 6, if (focused) Color.WHITE else SELECTED_EDGE, if (focused) 2 else 1)
        focused -> ui.bg(RED_SOFT, 6, RED, 2)
        else -> ui.bg(CARD, 6, STROKE)
    }
    /**
     * selected is captured when the row is built, so the focus listener only redraws that fixed
     * state. Showing a new selection means rebuilding the row.
     */
    private fun compactRow(tag: String, selected: Boolean = false, click: () -> Unit) =
        LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            isFocusable = true; isClickable = true; this.tag = tag
            setPadding(ui.dp(9), 0, ui.dp(9), 0)
            background = rowBackground(selected, false)
            setOnFocusChangeListener { _, gained -> background = rowBackground(selected, gained) }
            setOnClickListener { click() }
        }
    private fun topButton(text: String, tag: String, click: () -> Unit) =
        ui.text(text, 16f).apply {
            gravity = Gravity.CENTER; isFocusable = true; isClickable = true; this.tag = tag
            setOnClickListener { click() }
            setOnFocusChangeListener { v, gained ->
                v.background = if (gained) ui.bg(RED_SOFT, 8, RED, 2) else null
            }
        }

    /**
     * Resetting cancelled along with the new executor lets a sheet reopened after dismiss
     * translate again. A new search starts on every show.
     */
    override fun show() {
        if (worker.isShutdown) { worker = Executors.newSingleThreadExecutor(); cancelled = false }
        super.show(); window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        search()
    }

    override fun dismiss() {
        // Bumping generation first makes every pending post() block a no-op; cancelled stops an
        // in-flight translation, and shutdownNow interrupts the worker. After this the executor
        // rejects new tasks until show() replaces it.
        generation++; cancelled = true; worker.shutdownNow(); super.dismiss()
    }

    // Runs the block on the main thread only if no newer request started and the sheet is still shown.
    private fun post(request: Int, block: () -> Unit) = main.post {
        if (request == generation && isShowing) block()
    }

    private fun search() {
        val key = account.apiKey
        // With no key no request is made; the online section shows searchError instead.
        if (key.isBlank()) {
            searchError = "Online subtitles need an OpenSubtitles API key."
            renderLeft(); return
        }
        // Taking a new request number makes any block still pending from an earlier search or
        // download a no-op.
        val request = ++generation
        results = null; searchError = null; renderLeft()
        // show() replaces an executor that dismiss shut down, so execute accepts this task.
        runCatching {
            worker.execute {
                val result = runCatching {
                    // A null hash becomes an empty string. An empty language list asks for every
                    // language; groups() then sorts them locally.
                    val hash = OpenSubtitles.remoteHash(host.streamUrl())
                    val client = OpenSubtitles.Client(key)
                    // A failed session lookup becomes null, so the search still runs without one.
                    val session = runCatching { account.session(client) }.getOrNull()
                    client.searchAll(host.query().copy(hash = hash ?: "", languages = emptyList()),
                        session, 4)
                }
                post(request) {
                    result.onSuccess { results = it }.onFailure {
                        searchError = it.message ?: "Search failed."
                    }
                    renderLeft()
                }
            }
        }
    }

    /**
     * Groups results by lowercased language and orders the groups with SubtitleLanguageOrder. Each
     * ordered key is read back with getValue, so it must be one of the map's keys. The result is
     * empty while results is null.
     */
    private fun groups() = results?.groupBy { it.language.lowercase() }?.let { map ->
        SubtitleLanguageOrder.orderLanguages(map.keys, deviceLanguage).map { it to map.getValue(it) }
    } ?: emptyList()

    /**
     * Lays cells out two per row. For example, five cells give rows of 2, 2 and 1. The last row
     * gets an empty filler view with the same weight, so a lone cell keeps half the width instead
     * of stretching.
     */
    private fun grid(cells: List<View>, into: LinearLayout = leftPanel) {
        cells.chunked(2).forEach { pair ->
            into.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                pair.forEachIndexed { index, view ->
                    addView(view, LinearLayout.LayoutParams(0, ui.dp(25), 1f)
                        .apply { if (index == 0) marginEnd = ui.dp(4) })
                }
                if (pair.size == 1) addView(View(activity),
                    LinearLayout.LayoutParams(0, ui.dp(25), 1f))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = ui.dp(4) })
        }
    }

    /**
     * Rebuilds the audio grid and then restores focus by tag. The selected track's cell is tagged
     * audio-selected instead of its index, while contentDescription always keeps the index.
     */
    private fun renderAudio() {
        val focused = window?.currentFocus?.tag as? String
        audioPanel.removeAllViews()
        val tracks = host.audioTracks()
        if (tracks.isEmpty()) {
            audioPanel.addView(note("No audio tracks to choose from.")); return
        }
        // After a track is selected, the grid is rebuilt 350 ms later so the check mark follows
        // the host's new selection. The isShowing check skips this if the sheet has closed.
        grid(tracks.mapIndexed { index, track ->
            cell("audio-${if (track.selected) "selected" else index}", track.label,
                track.detail.takeIf(String::isNotBlank), track.selected, click = {
                    track.select.invoke()
                    main.postDelayed({ if (isShowing) renderAudio() }, 350)
                }).apply { contentDescription = "audio-$index" }
        }, audioPanel)
        // Focus was in the audio grid before the rebuild, so it goes to the selected cell first,
        // then back to the cell with the same tag.
        if (focused?.startsWith("audio") == true)
            (audioPanel.findViewWithTag<View>("audio-selected") ?: audioPanel.findViewWithTag<View>(focused))
                ?.requestFocus()
    }

    /**
     * A checked cell draws all its text in white or light colors and ends with a check mark. The
     * optional tagText label gets the tag "$tag-main".
     */
    private fun cell(tag: String, label: String, end: String? = null, checked: Boolean = false,
        labelColor: Int = 0xFFE9E9EE.toInt(), icon: Boolean = false,
        tagText: String? = null, click: () -> Unit) =
        compactRow(tag, checked, click).apply {
            if (icon) addView(ui.icon(androidx.media3.ui.R.drawable.exo_ic_subtitle_off),
                LinearLayout.LayoutParams(ui.dp(16), ui.dp(16)).apply { marginEnd = ui.dp(7) })
            addView(small(label, 11.5f, if (checked) Color.WHITE else labelColor),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (tagText != null) addView(small(tagText, 9.5f,
                if (checked) Color.WHITE else 0xFFC8B4FF.toInt()).apply {
                    this.tag = "$tag-main"; setPadding(ui.dp(6), 0, 0, 0)
                })
            end?.let { addView(small(it, 9.5f, if (checked) 0xFFFFD9DC.toInt() else 0xFF9A9AA6.toInt()).apply {
                setPadding(ui.dp(6), 0, 0, 0)
            }) }
            if (checked) addView(ui.text("✓", 12f, Color.WHITE, true).apply {
                setPadding(ui.dp(6), 0, 0, 0)
            })
        }

    private fun note(text: String, color: Int = 0xFF9A9AA6.toInt()) =
        small(text, 10f, color).apply { setPadding(ui.dp(2), 0, 0, ui.dp(3)) }

    /**
     * Rebuilds the left column for the current page, then puts focus back where it was or on a
     * fallback row.
     */
    private fun renderLeft() {
        val focused = window?.currentFocus?.tag as? String
        leftPanel.removeAllViews(); val current = page; val status = busy
        if (status != null) leftPanel.addView(note(status, 0xFFFFCD5A.toInt()).apply { tag = "sheet-status" })
        if (current == null) {
            title.text = "Subtitles"
            val off = host.textOff(); val tracks = host.tracks()
            leftPanel.addView(sectionLabel("On this video"))
            grid(buildList {
                // Checked when the host reports text off; choosing it turns text off and closes
                // the sheet.
                add(cell("row-off", "Off", checked = off, icon = true) {
                    host.turnOff(); dismiss()
                })
                // A track shows as checked only if it is selected and text is not off. With no
                // detail, the end text reads "Added" for external tracks and "Built-in" otherwise.
                tracks.forEachIndexed { index, track ->
                    add(cell("row-track-$index", track.label,
                        track.detail.orEmpty().ifBlank { if (track.external) "Added" else "Built-in" },
                        track.selected && !off, click = { track.select.invoke(); dismiss() }))
                }
            })
            leftPanel.addView(View(activity), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(4)))
            // Language of the selected external track, used to mark the matching language group as
            // active.
            val activeTrack = tracks.firstOrNull { it.selected && it.external }?.language
            grid(buildList {
                // Each early return adds its note straight to leftPanel and hands grid an empty
                // list, so grid adds no rows.
                searchError?.let { leftPanel.addView(note(it)); return@buildList }
                val loadedResults = results ?: run {
                    leftPanel.addView(note("Searching online…")); return@buildList
                }
                if (loadedResults.isEmpty()) {
                    leftPanel.addView(note("No online subtitles found for “${host.query().title}”."))
                    return@buildList
                }
                // Each group cell shows its result count and gets the "Main" label when
                // SubtitleLanguageOrder.isMain accepts the language. Clicking it opens that
                // language's page.
                groups().forEach { (lang, items) ->
                    add(cell("lang-$lang", PlaybackPrefs.languageName(lang), items.size.toString(),
                        !off && activeTrack == lang, tagText = "Main"
                            .takeIf { SubtitleLanguageOrder.isMain(lang, deviceLanguage) }) {
                        page = lang; renderLeft()
                    })
                }
            })
        } else {
            title.text = PlaybackPrefs.languageName(current)
            // Matches results to the page language ignoring case, because page holds the
            // lowercased key from groups().
            val items = results.orEmpty().filter { it.language.equals(current, true) }
            leftPanel.addView(sectionLabel("${PlaybackPrefs.languageName(current)} · ${items.size} subtitles"))
            items.forEachIndexed { index, result ->
                leftPanel.addView(release("rel-$index", result),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(25)).apply { bottomMargin = ui.dp(4) })
            }
            // Passes the first release as the translation source, or null when the page is empty;
            // aiTranslate then picks its own source.
            leftPanel.addView(cell("row-ai-lang", "✦ AI translate ${PlaybackPrefs.languageName(current)} to…", labelColor = 0xFFC8B4FF.toInt()) {
                aiTranslate(items.firstOrNull())
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(25)))
        }
        // Focus already sits in the audio or style column: leave it there.
        if (focused != null && (audioPanel.findViewWithTag<View>(focused) != null ||
                rightPanel.findViewWithTag<View>(focused) != null)) return
        // For example, with track 2 selected and text on, the fallback is "row-track-2". With text
        // off or no track selected it is "row-off". On a language page it is "rel-0", and when
        // that page has no releases focus goes to "row-ai-lang".
        val fallback = if (current == null) {
            val selected = host.tracks().indexOfFirst { it.selected }
            if (selected >= 0 && !host.textOff()) "row-track-$selected" else "row-off"
        } else "rel-0"
        val target = if (focused == null) null else leftPanel.findViewWithTag<View>(focused)
        when {
            target != null -> target
            leftPanel.findViewWithTag<View>(fallback) != null ->
                leftPanel.findViewWithTag<View>(fallback)
            else -> leftPanel.findViewWithTag<View>("row-ai-lang")
        }.requestFocus()
        // Scrolls back to the top only when the previously focused row no longer exists.
        if (target == null) leftScroll.scrollTo(0, 0)
    }
    /**
     * The border uses a neutral shade for the default text color and a second shade for any other
     * color.
     */
    private fun badge(text: String, color: Int = 0xFFDDDDDD.toInt()) =
        ui.text(text, 8f, color, true).apply {
            letterSpacing = .06f; setPadding(ui.dp(4), ui.dp(1), ui.dp(4), ui.dp(1))
            background = ui.bg(0, 3, if (color == 0xFFDDDDDD.toInt()) 0xFF55555F.toInt() else 0xFF4E7A4E.toInt())
        }

    /**
     * Clicking a release downloads it without translation. Badges mark a hash match,
     * hearing-impaired and machine-translated releases, followed by the download count.
     */
    private fun release(tag: String, item: OpenSubtitles.Result) = compactRow(tag, click = {
        download(item)
    }).apply {
        fun add(view: View) = addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = ui.dp(6) })
        addView(small(item.release, 11.5f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (item.hashMatch) add(badge("✓ EXACT", 0xFF8CDC8C.toInt()))
        if (item.hearingImpaired) add(badge("HI"))
        if (item.machineTranslated) add(badge("AI"))
        add(small("⬇ ${item.downloads}", 9.5f, 0xFF9A9AA6.toInt()))
    }

    /**
     * Every status change rebuilds the left column so the status line stays current.
     */
    private fun setBusy(text: String) { busy = text; renderLeft() }
    /**
     * Downloads a release into the app cache, and translates it when translateTo is not empty. It
     * then attaches the file to the host and closes the sheet. translateTo defaults to an empty
     * string, which means no translation.
     */
    private fun download(item: OpenSubtitles.Result, translateTo: String = "") {
        val key = account.apiKey; val request = ++generation
        setBusy("Downloading ${PlaybackPrefs.languageName(item.language)}…")
        worker.execute {
            val result = runCatching {
                val client = OpenSubtitles.Client(key)
                val session = runCatching { account.session(client) }.getOrNull()
                // Cache trimming runs before this call writes its own file.
                val cacheDir = File(activity.cacheDir, "subtitles").apply { mkdirs() }
                // Keep only the 40 most recently modified cached files.
                cacheDir.listFiles()?.sortedByDescending(File::lastModified)?.drop(40)?.forEach { it.delete() }
                val original = File(cacheDir, "os-${item.fileId}.srt")
                // A cached, non-empty original is reused; otherwise a download link is requested
                // and the fetched bytes are cleaned and stored as UTF-8.
                if (!original.exists() || original.length() == 0L) {
                    val link = client.download(item.fileId, session).link
                    original.writeText(
                        OpenSubtitles.cleanSubtitle(String(client.fetch(link), Charsets.UTF_8)),
                        Charsets.UTF_8
                    )
                }
                if (translateTo.isEmpty()) return@runCatching original to item.language
                // Each translation is cached per target language. For example, file id 123
                // translated to "de" becomes os-123-ai-de.srt.
                val translated = File(cacheDir, "os-${item.fileId}-ai-$translateTo.srt")
                if (!translated.exists() || translated.length() == 0L) {
                    val aiKey = account.aiKey
                    // The exception's message reaches the user through the onFailure branch below,
                    // which shows it with setBusy.
                    if (aiKey.isBlank()) throw OpenSubtitles.ApiException(
                        "Add a Claude API key under Account to use AI translation.")
                    translated.writeText(
                        SubtitleTranslator.translate(original.readText(Charsets.UTF_8), translateTo,
                            host.query().title, SubtitleTranslator.anthropicSender(aiKey),
                            account.aiModel, progress = { done, total ->
                                post(request) { setBusy("AI translating to " +
                                    "${PlaybackPrefs.languageName(translateTo)}… $done / $total") }
                            }, cancelled = { cancelled }).srt, Charsets.UTF_8)
                }
                translated to translateTo
            }
            post(request) {
                result.onSuccess { (file, language) ->
                    host.attach(file, item.release + if (translateTo.isEmpty()) "" else " (AI)", language)
                    Toast.makeText(activity, "Subtitles: ${PlaybackPrefs.languageName(language)}" +
                        if (translateTo.isEmpty()) "" else " (AI translated)", Toast.LENGTH_SHORT).show()
                    dismiss()
                }.onFailure { setBusy(it.message ?: "Download failed.") }
            }
        }
    }

    /**
     * Without an AI key, this opens the account dialog and does nothing else. Otherwise the source
     * is chosen in this order: the given release, an English hash match, any English release, then
     * the first result.
     */
    private fun aiTranslate(source: OpenSubtitles.Result?) {
        if (account.aiKey.isBlank()) { SubtitleAccountDialog.show(activity); return }
        val loaded = results.orEmpty()
        val origin = source ?: loaded.firstOrNull { it.language.equals("en", true) && it.hashMatch }
            ?: loaded.firstOrNull { it.language.equals("en", true) } ?: loaded.firstOrNull()
        if (origin == null) { setBusy("No source subtitle to translate yet."); return }
        val targets = SubtitleTranslator.TARGETS.keys.toList()
        // The preselected target is the device language if it is a target, else the first subtitle
        // priority that is a target, else "ku". If the chosen code is not in targets, indexOf
        // returns -1 and no item is preselected.
        val initial = targets.firstOrNull { it == deviceLanguage }
            ?: prefs.subtitlePriority().firstOrNull { it in targets } ?: "ku"
        AlertDialog.Builder(activity)
            .setTitle("AI translate ${PlaybackPrefs.languageName(origin.language)} subtitles to")
            .setSingleChoiceItems(targets.map { SubtitleTranslator.TARGETS.getValue(it) }.toTypedArray(),
                targets.indexOf(initial)) { dialog, which -> dialog.dismiss()
                    download(origin, targets[which]) }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * Rebuilds the style column from the saved prefs and updates the preview. The size buttons
     * change styleSize by one each click, with no bounds set here.
     */
    private fun renderStyle() {
        rightPanel.removeAllViews()
        stepper("Size", "${prefs.styleSize} sp", { prefs.styleSize -= 1 },
            { prefs.styleSize += 1 }, "style-size")
        val toggles = styleCard()
        toggle(toggles, "Bold", prefs.styleBold, "style-bold") {
            prefs.styleBold = it
        }
        toggle(toggles, "Background", prefs.styleBackground, "style-background") {
            prefs.styleBackground = it
        }
        rightPanel.addView(toggles, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(30)))
        updatePreview()
    }

    private fun styleCard(vertical: Boolean = false) = LinearLayout(activity).apply {
        orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        gravity = if (vertical) Gravity.NO_GRAVITY else Gravity.CENTER_VERTICAL
        setPadding(ui.dp(8), ui.dp(3), ui.dp(8), ui.dp(3))
        background = ui.bg(CARD, 6, STROKE)
    }
    /**
     * After its action runs, a click calls changed(), which rebuilds the panel. The tags built
     * from the stepper tag, such as "style-size-minus", stay the same across rebuilds so focus can
     * be restored.
     */
    private fun styleStep(text: String, tag: String, click: () -> Unit) = ui.text(text, 13f).apply {
        gravity = Gravity.CENTER; isFocusable = true; isClickable = true; this.tag = tag
        background = ui.bg(RED_SOFT, 11)
        setOnFocusChangeListener { v, gained -> v.background = ui.bg(if (gained) RED else RED_SOFT, 11,
            if (gained) Color.WHITE else 0, 2) }
        setOnClickListener { click(); changed() }
    }
    private fun stepper(label: String, value: String, minus: () -> Unit, plus: () -> Unit,
        tag: String) {
        rightPanel.addView(styleCard().apply {
            addView(small(label), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(styleStep("−", "$tag-minus", minus), LinearLayout.LayoutParams(ui.dp(22), ui.dp(22)))
            addView(small(value, 11f, 0xFFC8B4FF.toInt()).apply {
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(ui.dp(46), ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(styleStep("+", "$tag-plus", plus), LinearLayout.LayoutParams(ui.dp(22), ui.dp(22)))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(30)).apply { bottomMargin = ui.dp(4) })
    }
    /**
     * The Switch is not focusable, so D-pad focus lands on the row, and a row click flips the
     * switch. The switch's listener saves the pref, notifies the host and redraws the preview
     * without rebuilding the panel.
     */
    private fun toggle(layout: LinearLayout, label: String, value: Boolean, tag: String,
        apply: (Boolean) -> Unit) {
        // Assigned before the row can be clicked, since the row is built and the switch created
        // within this single call.
        lateinit var control: Switch
        layout.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; isFocusable = true
            isClickable = true; this.tag = tag; setPadding(ui.dp(2), 0, ui.dp(2), 0)
            setOnClickListener { control.isChecked = !control.isChecked }
            setOnFocusChangeListener { v, gained -> v.background =
                if (gained) ui.bg(RED_SOFT, 6, RED, 2) else null }
            addView(small(label), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            control = Switch(activity).apply {
                isChecked = value; isFocusable = false; scaleX = .72f; scaleY = .72f
                val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
                thumbTintList = ColorStateList(states, intArrayOf(Color.WHITE, 0xFFBBBBBB.toInt()))
                trackTintList = ColorStateList(states, intArrayOf(RED, 0xFF3A3A46.toInt()))
                setOnCheckedChangeListener { _, checked -> apply(checked); host.styleChanged(); updatePreview() }
            }
            addView(control)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
    }
    /**
     * A styleColor index outside COLORS falls back to the first entry. Opacity is a percentage: at
     * 50 the text alpha is 255 × 50 / 100 = 127.5, truncated to 127.
     */
    private fun updatePreview() {
        val base = PlaybackPrefs.COLORS.getOrElse(prefs.styleColor) { PlaybackPrefs.COLORS[0] }.second
        val alpha = (255f * prefs.styleOpacity / 100f).toInt()
        preview.setTextColor(Color.argb(alpha, Color.red(base), Color.green(base), Color.blue(base)))
        // The preview scales the saved size by 0.7 and keeps it within 9–13 sp. For example, 16
        // gives 11.2, and 20 gives 14, which is clamped to 13.
        preview.textSize = (prefs.styleSize * .7f).coerceIn(9f, 13f)
        preview.setTypeface(null, if (prefs.styleBold) Typeface.BOLD else Typeface.NORMAL)
        // The backdrop alpha also follows opacity, at up to 150; at 50 % it is 75.
        preview.background = if (prefs.styleBackground)
            ui.bg(Color.argb((150f * prefs.styleOpacity / 100f).toInt(), 0, 0, 0), 3) else null
        preview.setPadding(ui.dp(6), 0, ui.dp(6), 0)
    }
    /**
     * Reads the focused tag before the rebuild removes that view, then focuses the new view with
     * the same tag.
     */
    private fun changed() {
        val focused = window?.currentFocus?.tag as? String
        host.styleChanged(); renderStyle()
        if (focused != null) rightPanel.findViewWithTag<View>(focused)?.requestFocus()
    }
}
