/*
 * Builds the VOD screen in a FrameLayout: a page with the header bar and VodCatalogView, and a
 * hidden player layer with a control row along its bottom. load fetches a catalogue on the worker,
 * and render narrows it by hidden and locked groups, the chosen group and the search. open shows a
 * VodDetailsDialog whose callbacks lead to play. play moves Live TV's playback view into the
 * player layer, starts a one-second tick and picks tracks once per title, and closePlayer undoes
 * each of these. Positions, watched marks and last episodes go to the "vod_details" preferences
 * under scope/id keys.
 */
package app.lordalix

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.MetadataRetriever
import androidx.media3.exoplayer.source.TrackGroupArray
import java.util.concurrent.TimeUnit

/**
 * Movies and series over Live TV: the top bar (back to channels, Movies, Series, group selector,
 * search, sort) above the poster grid. A title opens its [VodDetailsDialog]; Play shows Live TV's
 * [Playback] full screen under the VOD controls and hands it back afterwards.
 */
class VodScreen(private val activity: MainActivity, kind: String) {
    private val density = activity.resources.displayMetrics.density
    private fun dp(v: Int) = (v * density).toInt()
    private fun t(english: String) = activity.t(english)
    /**
     * Throws if no source is selected when the screen is built; the source then stays fixed while
     * kind can change.
     */
    private val source = activity.source!!
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds "position_", "watched_" and "last_episode_" keys, each followed by scope/id.
     */
    private val prefs = activity.getSharedPreferences("vod_details", Context.MODE_PRIVATE)
    private val trackStore = TrackStore(activity)
    var kind = kind
        private set
    /**
     * A getter, so each read follows the current kind.
     */
    private val scope get() = activity.scopeFor(source, kind)
    val view = FrameLayout(activity).apply { tag = "vod-root"; setBackgroundColor(Color.BLACK); isClickable = true }
    val catalog = VodCatalogView(activity).apply { onOpen = ::open }
    private val header = VodHeaderRow(activity).apply { setBackgroundColor(VodTopBar.BAR_BG); gravity = Gravity.CENTER_VERTICAL }
    private val kinds = mapOf("movie" to "Movies", "series" to "Series").mapValues { (key, label) ->
        VodBarItem(activity, t(label), if (key == "movie") R.drawable.menu_movie else R.drawable.menu_series).apply {
            tag = "vod-$key"
            // Clicking the kind already shown does nothing; the other kind reloads the catalogue.
            setOnClickListener { if (this@VodScreen.kind != key) load(key) }
        }
    }
    private val groupSelector = TextView(activity).apply {
        tag = "vod-group-selector"
        textSize = VodTopBar.TEXT_SP
        setTextColor(Color.WHITE)
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = true
        isClickable = true
        setPadding(dp(12), 0, dp(10), 0)
        val caret = dp(VodTopBar.ICON_DP)
        setCompoundDrawablesRelative(null, null, VodTopBar.CaretDrawable(caret).apply { setBounds(0, 0, caret, caret) }, null)
        background = VodTopBar.searchBackground(activity, false)
        setOnFocusChangeListener { _, focused -> background = VodTopBar.searchBackground(activity, focused) }
        setOnClickListener { pickGroup() }
    }
    private val search = EditText(activity).apply {
        tag = "vod-shared-search"
        hint = t("Search titles")
        textSize = VodTopBar.SEARCH_TEXT_SP
        isSingleLine = true
        includeFontPadding = false
        setTextColor(Color.WHITE)
        setHintTextColor(Color.rgb(0x9a, 0x9a, 0xa4))
        setPadding(dp(10), 0, dp(10), 0)
        val icon = dp(11)
        compoundDrawablePadding = dp(6)
        setCompoundDrawablesRelative(activity.getDrawable(R.drawable.menu_search)?.mutate()?.apply { setTint(Color.rgb(0x9a, 0x9a, 0xa4)); setBounds(0, 0, icon, icon) }, null, null, null)
        background = VodTopBar.searchBackground(activity, false)
        setOnFocusChangeListener { _, focused -> background = VodTopBar.searchBackground(activity, focused) }
    }
    /**
     * Each click flips between the catalogue's own order and title order, then re-renders.
     */
    private val sort = VodBarItem(activity, "", null).apply { tag = "vod-sort"; setOnClickListener { byTitle = !byTitle; render() } }
    private val playerLayer = FrameLayout(activity).apply { tag = "vod-player"; visibility = View.GONE; setBackgroundColor(Color.BLACK); isClickable = true }
    private val controls = CompactMenuRow(activity).apply { tag = "vod-controls"; setBackgroundColor(0xCC000000.toInt()) }
    private val time = TextView(activity).apply { tag = "vod-time"; textSize = 11f; setTextColor(Color.WHITE); gravity = Gravity.CENTER }
    private var entries: List<Entry> = emptyList()
    /** The chosen group; null shows all groups. */
    var group: String? = null
        private set
    private var byTitle = false
    /**
     * Each load increments this, so a result whose attempt number is older is dropped.
     */
    private var request = 0
    private var picker: GroupPickerPanel? = null
    /** The open details, kept (hidden) while its title plays. */
    var details: VodDetailsDialog? = null
        private set
    private var countdown: NextEpisodeCountdown? = null
    /** The playing title, its progress key and the series it belongs to. */
    private var playing: Entry? = null
    private var progress = ""
    private var series: Entry? = null
    /**
     * Set on the first usable track list of a title, so later track changes leave the user's
     * choices alone.
     */
    private var tracksChosen = false
    /**
     * Counts tick runs; every tenth one saves progress. Because control() also runs the tick by
     * hand, this is only about every ten seconds.
     */
    private var ticks = 0
    private val tick = object : Runnable {
        override fun run() {
            // Without a player the tick stops rescheduling itself.
            val player = activity.playback?.player ?: return
            time.text = "${PlayerTime.format(player.currentPosition)} / ${PlayerTime.format(player.duration)}"
            controls.findViewWithTag<TextView>("vod-control-Pause")?.text = t(if (player.playWhenReady) "Pause" else "Play")
            if (++ticks % 10 == 0) saveProgress()
            handler.postDelayed(this, 1_000)
        }
    }
    /**
     * Controls hide only while a title is actually playing, so a paused title keeps them visible.
     */
    private val hideControls = Runnable { if (playing != null && activity.playback?.player?.isPlaying == true) controls.visibility = View.GONE }
    private val trackListener = object : Player.Listener {
        override fun onTracksChanged(tracks: Tracks) = chooseTracks(tracks)
    }

    init {
        header.addView(VodBarItem(activity, t("Back to channels"), R.drawable.vod_back_arrow, alwaysWhite = true).apply {
            tag = "vod-back"
            setOnClickListener { activity.closeVod() }
        }, bar())
        kinds.values.forEach { header.addView(it, bar()) }
        // The weighted spacer pushes the group selector, search and sort to the far end.
        header.addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f))
        header.addView(groupSelector, LinearLayout.LayoutParams(dp(VodTopBar.GROUP_SELECTOR_DP), dp(VodTopBar.HEIGHT_DP - 4)).apply { marginEnd = dp(8) })
        header.addView(search, LinearLayout.LayoutParams(dp(VodTopBar.SEARCH_FIELD_DP), dp(VodTopBar.HEIGHT_DP - 4)).apply { marginEnd = dp(8) })
        header.addView(sort, bar())
        header.setPadding(dp(8), 0, dp(8), 0)
        val page = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        page.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(VodTopBar.HEIGHT_DP + 8)))
        page.addView(View(activity).apply { setBackgroundColor(VodTopBar.DIVIDER) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)))
        page.addView(catalog, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        view.addView(page, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        SafeArea.apply(page)
        // Each label is also the key that control() switches on and the suffix of the button's
        // tag; the tick finds the Pause button by that tag to relabel it.
        listOf("Back to catalogue", "Details", "Audio", "Subtitles", "Picture", "Pause").forEach { label ->
            controls.addView(LiveScreen.controlButton(activity, label, "vod-control-$label") { control(label) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        controls.addView(time, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        playerLayer.addView(controls, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44), Gravity.BOTTOM))
        // Any tap on the playing video brings the controls back.
        playerLayer.setOnClickListener { showControls() }
        view.addView(playerLayer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Each search edit re-filters the current entries.
            override fun afterTextChanged(s: Editable?) = render()
        })
        load(kind)
    }

    private fun bar() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(VodTopBar.HEIGHT_DP)).apply { marginEnd = dp(6) }

    /** Loads the catalogue of [kind] off the UI thread; an M3U source shows Catalog's own message. */
    fun load(kind: String) {
        this.kind = kind
        // Marks only the matching kind item as selected.
        kinds.forEach { (key, item) -> item.isSelected = key == kind }
        entries = emptyList()
        group = null
        // Clearing the search runs render through the watcher on the emptied entries. The Loading
        // message is shown afterwards, so it is what stays on screen.
        search.setText("")
        catalog.show(heading(0), emptyList(), t("Loading…"))
        val attempt = ++request
        // The token is read on the UI thread and passed with the load to the catalogs.
        val token = activity.catalogs.token()
        activity.worker.execute {
            val result = runCatching { activity.catalogs.load(kind, token) }
            activity.runOnUiThread {
                // Results from a destroyed activity or a superseded load are dropped.
                if (activity.destroyed || attempt != request) return@runOnUiThread
                // A non-null list is stored and rendered, while a null result leaves the screen
                // unchanged. A failure shows the exception message, or its class name when there
                // is none.
                result.onSuccess { loaded -> loaded?.let { entries = it; render() } }
                    .onFailure { catalog.show(heading(0), emptyList(), it.message ?: it.javaClass.simpleName) }
            }
        }
    }

    /**
     * Fills R.string.catalog_heading_count with the chosen group, or the kind's label, and the
     * count.
     */
    private fun heading(count: Int) = activity.getString(R.string.catalog_heading_count, group ?: t(if (kind == "movie") "Movies" else "Series"), count)

    /** Titles outside hidden categories. */
    private fun visible(): List<Entry> {
        // Hidden categories are kept per scope, so movies and series hide their groups separately.
        val hidden = activity.appSettings.hiddenCategories(scope)
        return entries.filter { it.group !in hidden }
    }

    private fun locked(group: String) = activity.appSettings.isCategoryLocked(scope, group)

    /** The chosen group (all groups leave locked ones out), narrowed by the search, in the chosen order. */
    fun render() {
        val shown = visible()
        // A chosen group that is now hidden or empty falls back to all groups.
        if (group != null && shown.none { it.group == group }) group = null
        val query = search.text.toString().trim()
        // With all groups shown, locked groups are left out; a chosen group shows even when
        // locked, since choosing it goes through activity.openCategory. The query matches the raw
        // name or its display form, ignoring case. Title order sorts by display name ignoring
        // case; otherwise CatalogOrder's order is kept.
        val titles = CatalogOrder.channels(shown, group)
            .filter { (group != null || !locked(it.group)) && (query.isEmpty() || it.name.contains(query, true) || VodTitles.display(it.name).contains(query, true)) }
            .let { list -> if (byTitle) list.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { VodTitles.display(it.name) }) else list }
        groupSelector.text = VodTopBar.groupLabel(group ?: GroupPickerPanel.ALL)
        sort.text = activity.getString(if (byTitle) R.string.sort_title else R.string.sort_original)
        catalog.show(heading(titles.size), titles, activity.getString(R.string.no_titles))
    }

    /** The group picker with the count of each visible group; a locked group asks for the PIN. */
    private fun pickGroup() {
        val shown = visible()
        // Lists the visible groups with their entry counts, locked ones included. Choosing all
        // applies at once, while any other group goes through activity.openCategory before it is
        // applied.
        val panel = GroupPickerPanel(activity, CatalogOrder.groups(shown), shown.groupingBy { it.group }.eachCount(), group, { chosen ->
            closePicker()
            if (chosen == null) choose(null) else activity.openCategory(kind, chosen) { choose(chosen) }
        }, ::closePicker)
        picker = panel
        view.addView(panel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Focus starts on the currently chosen group.
        panel.focusCurrent()
    }

    private fun closePicker() {
        // Removes the panel and returns focus to the selector that opened it.
        picker?.let(view::removeView)
        picker = null
        groupSelector.requestFocus()
    }

    private fun choose(name: String?) {
        group = name
        render()
    }

    /** The details of [entry]: movies render get_vod_info, series get_series_info with their episodes. */
    fun open(entry: Entry) {
        // Uses the same scope/id form as the progress keys, so the dialog can reach the stored
        // position and watched state.
        val key = "$scope/${entry.id}"
        // lateinit lets the callbacks below refer to the dialog being built in the same
        // expression.
        lateinit var dialog: VodDetailsDialog
        // Related titles are the visible entries of the same group, minus this one. Play on a
        // series loads its details again, while a movie plays directly; a related pick closes this
        // dialog and opens the other title.
        dialog = VodDetailsDialog(activity, entry, key, visible().filter { it.group == entry.group && it != entry },
            play = { resume -> if (entry.series) loadDetails(dialog, entry) else play(entry, resume, null) },
            trailer = { url -> activity.showInteraction(TrailerDialog(activity, url) { runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } }) },
            selectRelated = { dialog.dismiss(); open(it) },
            playEpisode = { episode, resume -> play(episode, resume, entry) })
        dialog.trackSource = ::probe
        // The identity check keeps a newer dialog's reference when an older one is dismissed
        // later.
        dialog.setOnDismissListener { if (details === dialog) details = null }
        details = dialog
        activity.showInteraction(dialog)
        // The dialog shows at once and fills in when the details arrive.
        loadDetails(dialog, entry)
    }

    private fun loadDetails(dialog: VodDetailsDialog, entry: Entry) {
        activity.worker.execute {
            val result = runCatching {
                // Series use the series catalogue with episodes; movies get their details with an
                // empty episode list.
                val catalog = activity.catalog(source, if (entry.series) "series" else "movie")
                if (entry.series) catalog.seriesDetails(entry) else SeriesData(catalog.details(entry), emptyList())
            }
            activity.runOnUiThread {
                if (activity.destroyed) return@runOnUiThread
                val data = result.getOrNull()
                // A failed load renders empty details, and for a series a null episode list.
                if (entry.series) dialog.showSeries(data?.info ?: VodDetails(), data?.episodes, data?.meta.orEmpty())
                else dialog.render(data?.info ?: VodDetails())
            }
        }
    }

    /**
     * Reads the embedded audio and subtitle tracks of [entry]'s stream with media3 off the UI
     * thread, keeps them in the [TrackStore] and reports them on the UI thread.
     */
    fun probe(entry: Entry, done: (TrackInfo) -> Unit) {
        // Cached track info is returned at once without probing.
        trackStore.get(entry.url)?.let { return done(it) }
        activity.worker.execute {
            val groups = runCatching {
                // Waits up to 30 seconds. A failure or timeout stores empty track info, so that
                // stream is not probed again.
                MetadataRetriever.retrieveMetadata(StreamHttp.mediaSourceFactory(activity, false), MediaItem.fromUri(entry.url)).get(30, TimeUnit.SECONDS)
            }.getOrNull()
            val info = groups?.let(::trackInfo) ?: TrackInfo(emptyList(), emptyList())
            trackStore.put(entry.url, info)
            activity.runOnUiThread { if (!activity.destroyed) done(info) }
        }
    }

    /** Plays [item] full screen, from its saved position when [resume]; [series] is the series of an episode. */
    private fun play(item: Entry, resume: Boolean, series: Entry?) {
        // Without Live TV's playback there is nothing to play into.
        val playback = activity.playback ?: return
        // Saves the previous title's position before the keys switch to the new one.
        saveProgress()
        countdown?.dismiss()
        // Hidden rather than dismissed, so closing the player can show the same dialog again.
        details?.hide()
        playing = item
        progress = "$scope/${item.id}"
        this.series = series
        // Remembers the last episode played under the series' own key.
        series?.let { prefs.edit().putString("last_episode_$scope/${it.id}", item.id).apply() }
        // The view and the track listener move only when the view is not already here, so playing
        // episode after episode never adds the listener twice.
        if (playback.view.parent !== playerLayer) {
            (playback.view.parent as? ViewGroup)?.removeView(playback.view)
            playerLayer.addView(playback.view, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            playback.player.addListener(trackListener)
        }
        playerLayer.visibility = View.VISIBLE
        // Reset so the new title's tracks are chosen when they arrive.
        tracksChosen = false
        playback.onEnded = ::ended
        // Resuming starts from the saved position, or from 0 when none is stored.
        playback.play(item, live = false, if (resume) prefs.getLong("position_$progress", 0L) else 0L)
        handler.removeCallbacks(tick)
        // Runs the tick at once, so the time and Pause label are right before the first second
        // passes.
        tick.run()
        showControls()
    }

    /**
     * Selects the audio and subtitle chosen in the details, else the ones the preferences expect,
     * once the player knows the tracks; track indexes count the probed tracks of each type in order.
     * A track the device cannot play is left to the player's own choice.
     */
    private fun chooseTracks(tracks: Tracks) {
        // Returns before setting the flag when nothing plays or no tracks are known yet, so a
        // later non-empty track list still gets its turn.
        val url = playing?.url ?: return
        if (tracksChosen || tracks.isEmpty) return
        tracksChosen = true
        // Without probed info no overrides are made, and the flag stays set for this title.
        val info = trackStore.get(url) ?: return
        val prefs = PlaybackPrefs(activity)
        val player = activity.playback?.player ?: return
        val parameters = player.trackSelectionParameters.buildUpon()
        fun select(type: Int, index: Int) {
            // Overrides apply to the player's groups of this type, while the index is looked up in
            // PlayerSubtitles.tracksOf's pairs.
            val groups = tracks.groups.filter { it.type == type }
            val all = PlayerSubtitles.tracksOf(tracks, type)
            // A negative index turns the type off: every group of it gets an empty override.
            if (index < 0) groups.forEach { parameters.setOverrideForType(TrackSelectionOverride(it.mediaTrackGroup, emptyList())) }
            else all.getOrNull(index)?.takeIf { (group, track) -> group.isTrackSupported(track) }
                ?.let { (group, track) -> parameters.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, track)) }
        }
        (trackStore.chosenAudio(url) ?: TrackLanguages.expectedAudio(info, prefs.vodAudio))?.let { select(C.TRACK_TYPE_AUDIO, it) }
        (trackStore.chosenSubtitle(url) ?: TrackLanguages.expectedSubtitle(info, prefs.subtitlesOnByDefault, prefs.subtitlePriority()))?.let { select(C.TRACK_TYPE_TEXT, it) }
        // Every override is applied in one assignment.
        player.trackSelectionParameters = parameters.build()
    }

    /** Writes the playing title's position, or its watched mark once it is (nearly) over. */
    private fun saveProgress() {
        playing ?: return
        val player = activity.playback?.player ?: return
        val position = player.currentPosition
        val duration = player.duration
        // Finished means ended or at least 95% in: a 6,000,000 ms film counts from 5,700,000 ms. A
        // non-positive duration, such as an unknown one, leaves only the ended state.
        val finished = player.playbackState == Player.STATE_ENDED || (duration > 0 && position >= duration * 0.95)
        prefs.edit().apply {
            // A finished title drops its position and is marked watched; a zero position writes
            // nothing and keeps any earlier one.
            if (finished) remove("position_$progress").putBoolean("watched_$progress", true)
            else if (position > 0) putLong("position_$progress", position)
        }.apply()
    }

    /** The end of a title: the next episode's countdown when one follows, else back to the details. */
    private fun ended() {
        saveProgress()
        val item = playing ?: return
        val list = details?.episodeList.orEmpty()
        // The next episode is the one after the current title in the details' episode list; a last
        // or unlisted episode gives null.
        val next = list.indexOfFirst { it.id == item.id }.takeIf { it >= 0 }?.let { list.getOrNull(it + 1) }
        // Films, a last episode or auto-next turned off go back to the details.
        if (series == null || next == null || !PlaybackPrefs(activity).autoNextEpisode) return closePlayer(true)
        // Captured because play() overwrites the series field.
        val show = series
        countdown = NextEpisodeCountdown(activity, next, "${EpisodeLabels.code(next, list)}  ${next.name}", { play(next, false, show) }, { closePlayer(true) })
            .also(activity::showInteraction)
    }

    /** Stops the title, hands the player back to Live TV and shows the details again or the catalogue. */
    private fun closePlayer(showDetails: Boolean) {
        val playback = activity.playback
        saveProgress()
        playing = null
        countdown?.dismiss()
        handler.removeCallbacks(tick)
        handler.removeCallbacks(hideControls)
        playerLayer.visibility = View.GONE
        if (playback != null) {
            // Cleared so a later end of Live TV playback does not call ended here.
            playback.onEnded = {}
            playback.stop()
            playback.player.removeListener(trackListener)
            // Clears the audio and subtitle overrides, so Live TV returns to the default track
            // selection.
            playback.player.trackSelectionParameters = playback.player.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO).clearOverridesOfType(C.TRACK_TYPE_TEXT).build()
            if (playback.view.parent === playerLayer) {
                playerLayer.removeView(playback.view)
                // Put back at index 0 of the live view, beneath its other children; with no live
                // screen the view stays detached.
                activity.live?.view?.addView(playback.view, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }
        if (showDetails) details?.show() else details?.dismiss()
    }

    private fun control(label: String) {
        // Every control press restarts the hide timer.
        showControls()
        val playback = activity.playback ?: return
        when (label) {
            "Back to catalogue" -> closePlayer(false)
            "Details" -> { playback.player.playWhenReady = false; saveProgress(); details?.show() }
            "Audio", "Subtitles" -> activity.openSubtitles(label == "Audio")
            "Picture" -> activity.live?.pictureDialog()
            "Pause" -> playback.player.playWhenReady = !playback.player.playWhenReady
        }
        // Refreshes the time and the Pause label at once after a press.
        if (playing != null) { handler.removeCallbacks(tick); tick.run() }
    }

    private fun showControls() {
        controls.visibility = View.VISIBLE
        handler.removeCallbacks(hideControls)
        // Hides after LiveUiPolicy.IDLE_DELAY_MS unless another press restarts the timer.
        handler.postDelayed(hideControls, LiveUiPolicy.IDLE_DELAY_MS)
    }

    /** Back: the group picker closes, a playing title returns to its details, a search is cleared, else Live TV. */
    fun back() {
        when {
            picker != null -> closePicker()
            playing != null -> closePlayer(true)
            search.text.isNotEmpty() -> search.setText("")
            else -> activity.closeVod()
        }
    }

    /** During playback a key shows the hidden controls. */
    fun onKey(keyCode: Int): Boolean {
        // Back is never consumed here, and nothing is consumed when no title plays.
        if (playing == null || keyCode == KeyEvent.KEYCODE_BACK) return false
        val hidden = controls.visibility != View.VISIBLE
        showControls()
        // A key that reveals hidden controls focuses the first one and is consumed; with the
        // controls already visible the key passes on.
        if (hidden) controls.getChildAt(0)?.requestFocus()
        return hidden
    }

    fun release() {
        // Returns the player to Live TV without showing details, then stops every pending callback
        // and poster delivery.
        if (playing != null) closePlayer(false)
        details?.dismiss()
        handler.removeCallbacksAndMessages(null)
        catalog.close()
    }

    companion object {
        /** The audio and subtitle tracks among [groups]: language names, channel layouts, default flags. */
        fun trackInfo(groups: TrackGroupArray): TrackInfo {
            // Flattens every format of every group into one list.
            val formats = (0 until groups.length).flatMap { i -> groups[i].let { group -> (0 until group.length).map(group::getFormat) } }
            // Uses the language name, else the format label, else "Unknown"; the default flag
            // comes from the selection flags' default bit.
            fun track(format: Format, detail: String) = ProbedTrack(format.language.orEmpty(),
                TrackLanguages.name(format.language).ifBlank { format.label ?: "Unknown" }, detail, format.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0)
            // The track type comes from each format's sample MIME type.
            fun of(type: Int) = formats.filter { MimeTypes.getTrackType(it.sampleMimeType) == type }
            return TrackInfo(
                subtitles = of(C.TRACK_TYPE_TEXT).map { track(it, it.label.orEmpty()) },
                audio = of(C.TRACK_TYPE_AUDIO).map { track(it, TrackLanguages.channels(it.channelCount).orEmpty()) },
            )
        }
    }
}
