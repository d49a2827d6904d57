package app.lordalix

import android.app.AlertDialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

/**
 * The Live TV screen: the video as background, and over it a [LiveBrowserFrame] with the menu
 * row, the group and channel lists on one half and the guide panel under the video's half. In
 * full screen the frame hides and a compact menu row shows on a key press. It is the live
 * lists' [ListEditorHost].
 */
class LiveScreen(private val activity: MainActivity, private var entries: List<Entry>) : ListEditorHost {
    private val density = activity.resources.displayMetrics.density
    private fun dp(v: Float) = (v * density).toInt()
    private val source = activity.source!!
    private val scope = activity.scopeFor(source, "live")
    private val handler = Handler(Looper.getMainLooper())
    val playback = Playback(activity)
    val view = FrameLayout(activity).apply { tag = "live-root"; setBackgroundColor(Color.BLACK) }
    private val frame = LiveBrowserFrame(activity).apply { tag = "live-frame" }
    private val menu = LogoMenuRow(activity).apply { tag = "live-menu" }
    private val search = EditText(activity).apply {
        tag = "live-search"
        hint = activity.t("Search channel name or number")
        isSingleLine = true
        textSize = 13f
        setTextColor(Color.WHITE)
        setHintTextColor(Color.GRAY)
    }
    private val groupList = ListView(activity).apply { tag = "live-groups" }
    private val channelList = ListView(activity).apply { tag = "live-channels" }
    private val placeholder = TextView(activity).apply {
        tag = "live-placeholder"
        text = activity.t("Select a channel")
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }
    val epg = LiveEpgPanel(activity).apply {
        labels(activity.t("Now"), activity.t("Next"), activity.t("No programme information"), activity.t("Programme information"))
        setOnClickListener { AlertDialog.Builder(activity).setMessage(hintText).setPositiveButton(activity.t("Close"), null).create().also(activity::showInteraction) }
    }
    private val controls = CompactMenuRow(activity).apply { tag = "live-controls"; visibility = View.GONE; setBackgroundColor(0xCC000000.toInt()) }
    private val favoritesName get() = activity.t("Favorites")
    private var groups: List<String> = emptyList()
    var channels: List<Entry> = emptyList()
        private set
    var group: String? = null
        private set
    var current: Entry? = null
        private set
    var fullscreen = false
        private set
    private var moving = false
    private var guideRequest = 0
    private val hide = Runnable { if (canHide()) frame.visibility = View.GONE }

    init {
        listOf("Live TV", "Movies", "Series", "Settings", "Exit").forEach { label ->
            menu.addView(LogoMenuButton(activity).apply {
                text = activity.t(label)
                tag = "menu-$label"
                isFocusable = true
                MenuIcons.apply(this, label)
                isSelected = label == "Live TV"
                setOnClickListener { menuAction(label) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        view.addView(playback.view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        view.addView(frame, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        view.addView(controls, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44f), Gravity.BOTTOM))
        frame.addView(menu, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(LiveUiPolicy.NAV_HEIGHT_DP)))
        val body = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        val lists = HalfWidthPanel(activity).apply { setBackgroundColor(0xE6080A0A.toInt()) }
        lists.addView(search, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val columns = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        columns.addView(groupList, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, LiveUiPolicy.GROUP_WEIGHT))
        columns.addView(channelList, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f - LiveUiPolicy.GROUP_WEIGHT))
        lists.addView(columns, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // The panel takes half of the width it is offered; the video's half takes the rest.
        body.addView(lists, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val videoHalf = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        videoHalf.addView(placeholder, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f - LiveEpgPanel.HEIGHT_SHARE))
        videoHalf.addView(epg, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, LiveEpgPanel.HEIGHT_SHARE))
        body.addView(videoHalf, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        frame.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(LiveUiPolicy.NAV_LIST_GAP_DP.toFloat()) })
        // The frame pads itself from these insets.
        frame.setOnApplyWindowInsetsListener { v, insets ->
            val cutout = SafeArea.cutout(insets)
            frame.safeTopInset = cutout.top
            frame.safeBottomInset = cutout.bottom
            v.requestLayout()
            insets
        }
        listOf("Audio", "Subtitles", "Picture", "Audio info", "Back to channels", "Previous channel", "Next channel", "Pause").forEach { label ->
            controls.addView(controlButton(activity, label, "control-$label") { control(label) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        epg.visibility = View.GONE
        groupList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ -> groups.getOrNull(position)?.let(::chooseGroup) }
        channelList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ -> channels.getOrNull(position)?.let(::select) }
        groupList.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, position, _ -> editMenu(true, groupKey(groups[position])); true }
        channelList.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, position, _ -> editMenu(false, channelKey(channels[position])); true }
        // In move mode UP and DOWN reach onKey before the list turns them into a new selection.
        listOf(groupList, channelList).forEach { list ->
            list.setOnKeyListener { _, keyCode, event -> moving && event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && onKey(keyCode, event) }
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = showChannels()
        })
        playback.accessAllowed = { current?.let { !activity.appSettings.isCategoryLocked(scope, it.group) } ?: false }
        playback.onStateChanged = ::touch
        render()
    }

    private fun channelKey(entry: Entry) = activity.library.channelKey(source, entry)
    private fun groupKey(group: String) = group
    private fun hiddenGroups() = activity.appSettings.hiddenCategories(scope)

    /** Visible channels: hidden categories and hidden channels left out. */
    private fun visible(): List<Entry> {
        val hiddenGroups = hiddenGroups()
        val hiddenChannels = activity.library.hiddenChannels(scope)
        return entries.filter { it.group !in hiddenGroups && channelKey(it) !in hiddenChannels }
    }

    /** Rebuilds the group list (Favorites first when it has items) and the channel list. */
    fun render() {
        val shown = visible()
        val ordered = activity.library.sorted(scope, "groups", CatalogOrder.groups(shown)) { it }
        val favoriteGroups = activity.library.favoriteGroups(scope)
        val named = ordered.filter { it in favoriteGroups } + ordered.filterNot { it in favoriteGroups }
        groups = (if (favorites().isNotEmpty()) listOf(favoritesName) else emptyList()) + named
        groupList.adapter = rows(groups.map { if (it in favoriteGroups) "★ $it" else it })
        // A locked category is never opened without its PIN, so it is not the first group shown.
        if (group !in groups) group = groups.firstOrNull { it != favoritesName && allowed(it) } ?: groups.firstOrNull { it == favoritesName }
        showChannels()
    }

    private fun favorites(): List<Entry> {
        val keys = activity.library.favorites(scope)
        return visible().filter { channelKey(it) in keys && allowed(it) }
    }

    private fun chooseGroup(name: String) {
        if (name == favoritesName) return open(name)
        activity.openCategory("live", name) { open(name) }
    }

    private fun open(name: String) {
        group = name
        search.setText("")
        showChannels()
    }

    /** The channels of the open group, or the search results over all channels. */
    private fun groupChannels(): List<Entry> {
        val query = search.text.toString()
        if (query.isNotBlank()) return LiveChannelNavigation.searchResults(visible(), null, query)
            .filterNot { activity.appSettings.isCategoryLocked(scope, it.group) }
        val name = group ?: return emptyList()
        val list = if (name == favoritesName) favorites() else CatalogOrder.channels(visible(), name)
        return activity.library.sorted(scope, "channels:$name", list, ::channelKey)
    }

    private fun showChannels() {
        channels = groupChannels()
        channelList.adapter = when {
            entries.isEmpty() -> rows(listOf(activity.t("No live channels in this source.")))
            else -> rows(channels.map { "${it.channelNumber}  ${it.name}" })
        }
    }

    /** Plays [entry]; PlaybackNavigation decides whether it goes full screen. */
    fun select(entry: Entry) {
        if (activity.appSettings.isCategoryLocked(scope, entry.group)) return activity.openCategory("live", entry.group) { select(entry) }
        current = entry
        placeholder.visibility = View.INVISIBLE
        playback.play(entry, live = true)
        setFullscreen(PlaybackNavigation.fullscreenAfterSelection(entry.url.isNotBlank()))
        loadGuide(entry)
    }

    /** The previous or next channel of the list that is showing. */
    fun step(direction: Int) {
        val candidates = LiveChannelNavigation.candidates(channels, null, "", ::allowed)
        LiveChannelNavigation.neighbor(candidates, current, direction)?.let(::select)
    }

    private fun allowed(entry: Entry) = allowed(entry.group)
    private fun allowed(group: String) = !activity.appSettings.isCategoryLocked(scope, group)

    fun setFullscreen(on: Boolean) {
        fullscreen = on
        frame.visibility = if (on) View.GONE else View.VISIBLE
        controls.visibility = View.GONE
        touch()
    }

    /** Shows the lists or controls again and restarts the idle timer. */
    fun touch() {
        handler.removeCallbacks(hide)
        handler.postDelayed(hide, LiveUiPolicy.IDLE_DELAY_MS)
    }

    private fun canHide() = LiveUiPolicy.canHide(
        liveScreen = activity.live === this, livePlayback = playback.live, hasSource = activity.source != null,
        hasCurrent = current != null, foreground = activity.foreground, ready = playback.player.playbackState == androidx.media3.common.Player.STATE_READY,
        playIntent = playback.player.playWhenReady, suppressed = moving, hasError = playback.error != null, fullscreen = fullscreen,
        dialog = activity.settingsWindow?.isShowing == true || activity.interaction?.isShowing == true, interacting = search.hasFocus(), windowFocused = activity.hasWindowFocus(),
        destroyed = activity.destroyed,
    )

    /** Loads now / next for the playing channel: the short EPG, else the XMLTV guide. */
    private fun loadGuide(entry: Entry) {
        val request = ++guideRequest
        if (!activity.appSettings.epgEnabled) return run { epg.visibility = View.GONE }
        epg.visibility = View.VISIBLE
        epg.show(entry.name, null)
        activity.worker.execute {
            val now = System.currentTimeMillis() / 1000
            val guide = runCatching {
                val short = if (source.type == "xtream") EpgGuide.parse(Net.json(EpgGuide.shortEpgUrl(source, entry.id)), now) else null
                if (short?.now != null) short
                else {
                    val url = entry.epgUrl.ifBlank { if (source.type == "xtream") EpgGuide.xmltvUrl(source) else "" }
                    if (url.isBlank()) short else xmltvGuide(activity.xmltv.get(url).programmes(entry.epgId, entry.epgName, entry.name), now)
                }
            }.getOrNull()
            activity.runOnUiThread { if (!activity.destroyed && request == guideRequest) epg.show(entry.name, guide) }
        }
    }

    private fun menuAction(label: String) {
        when (label) {
            "Settings" -> activity.openSettings()
            "Exit" -> confirmExit()
            "Movies" -> activity.showVod("movie")
            "Series" -> activity.showVod("series")
        }
    }

    private fun control(label: String) {
        touch()
        when (label) {
            "Audio", "Subtitles" -> activity.openSubtitles(label == "Audio")
            "Picture" -> pictureDialog()
            "Audio info" -> AlertDialog.Builder(activity).setTitle(activity.t("Audio details"))
                .setMessage(PlaybackAudioDiagnostics.details(playback.player.currentTracks)).setPositiveButton(activity.t("Close"), null).create().also(activity::showInteraction)
            "Back to channels" -> setFullscreen(PlaybackNavigation.fullscreenAfterBack())
            "Previous channel" -> step(-1)
            "Next channel" -> step(1)
            "Pause" -> playback.player.playWhenReady = !playback.player.playWhenReady
        }
        controls.findViewWithTag<TextView>("control-Pause")?.text = activity.t(if (playback.player.playWhenReady) "Pause" else "Play")
    }

    fun pictureDialog() {
        val modes = Playback.PICTURE_MODES
        AlertDialog.Builder(activity).setTitle(activity.t("Picture size"))
            .setSingleChoiceItems(Playback.PICTURE_LABELS.map(activity::t).toTypedArray(), modes.indexOf(playback.pictures.load())) { dialog, which ->
                Playback.choosePicture(activity, playback.pictures, modes[which])
                dialog.dismiss()
            }.create().also(activity::showInteraction)
    }

    /** Back asks before the app closes. */
    fun confirmExit() {
        val localize = ConfirmExitLocalize(activity)
        AlertDialog.Builder(activity).setTitle(localize("Exit LORDALIX?")).setMessage(localize("Are you sure you want to close LORDALIX?"))
            .setPositiveButton(localize("Exit")) { _, _ -> activity.finish() }
            .setNegativeButton(localize("Cancel"), null).create().also(activity::showInteraction)
    }

    /** Back: full screen returns to the lists, a search is cleared, else the exit question. */
    fun back() {
        when {
            fullscreen -> setFullscreen(PlaybackNavigation.fullscreenAfterBack())
            frame.visibility != View.VISIBLE -> { frame.visibility = View.VISIBLE; touch() }
            search.text.isNotEmpty() -> search.setText("")
            else -> confirmExit()
        }
    }

    /** Remote keys: colour keys on the lists, any key in full screen shows the controls. */
    fun onKey(keyCode: Int, event: KeyEvent): Boolean {
        touch()
        if (fullscreen) {
            if (controls.visibility != View.VISIBLE && keyCode != KeyEvent.KEYCODE_BACK) {
                controls.visibility = View.VISIBLE
                controls.getChildAt(0)?.requestFocus()
                return true
            }
            return false
        }
        if (frame.visibility != View.VISIBLE) { frame.visibility = View.VISIBLE; return true }
        val groupsFocused = groupList.hasFocus()
        val list = if (groupsFocused) groupList else channelList
        // The Favorites row is not part of the group order.
        val offset = if (groupsFocused && groups.firstOrNull() == favoritesName) 1 else 0
        if (moving && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            move(groupsFocused, list.selectedItemPosition - offset, if (keyCode == KeyEvent.KEYCODE_DPAD_UP) -1 else 1)
            return true
        }
        return when (RemoteColorKeys.action(keyCode)) {
            RemoteColorKeys.Action.MOVE -> { moving = !moving; true }
            RemoteColorKeys.Action.REFRESH -> { refresh(); true }
            RemoteColorKeys.Action.FAVORITES -> {
                val position = list.selectedItemPosition
                if (groupsFocused) groups.getOrNull(position)?.let { toggleFavorite(true, it) }
                else channels.getOrNull(position)?.let { toggleFavorite(false, channelKey(it)) }
                true
            }
            RemoteColorKeys.Action.SEARCH -> { search.requestFocus(); true }
            null -> false
        }
    }

    /** Moves the row at [from] one place inside its block (favourites stay first) and saves at once. */
    fun move(groups: Boolean, from: Int, delta: Int) {
        if (search.text.isNotBlank()) return activity.toast(activity.t("Clear search before reordering."))
        val keys = items(groups).map { it.key }
        val pinned = if (groups) activity.library.favoriteGroups(scope) else emptySet()
        val to = RemoteColorKeys.target(keys, from, delta) { it in pinned }
        if (to == from) return
        saveOrder(groups, ListMoves.move(keys, from, to))
        if (groups) groupList.setSelection(to + if (this.groups.firstOrNull() == favoritesName) 1 else 0) else channelList.setSelection(to)
    }

    private fun toggleFavorite(groups: Boolean, key: String) {
        if (groups && key == favoritesName) return
        val on = key !in favorites(groups)
        AlertDialog.Builder(activity).setMessage(activity.t(if (on) "Add to favorites?" else "Remove from favorites?"))
            .setPositiveButton(activity.t(if (on) "Add" else "Remove")) { _, _ -> setFavorite(groups, key, on) }
            .setNegativeButton(activity.t("Cancel"), null).create().also(activity::showInteraction)
    }

    /** The edit menu of a focused row, built from the [ListEditorHost] calls. */
    fun editMenu(groups: Boolean, key: String) {
        if (groups && key == favoritesName) return
        val favorite = key in favorites(groups)
        val hidden = key in hidden(groups)
        val actions = listOf(
            (if (favorite) "Remove from favorites" else "Add to favorites") to { setFavorite(groups, key, !favorite); Unit },
            (if (hidden) "Show" else "Hide") to { setHidden(groups, key, !hidden) { ok -> if (!ok) activity.toast(activity.t("Could not save changes.")) } },
            (if (groups) "Move groups" else "Move channels") to { reorder(groups, key) },
        ) + (if (current != null) listOf("Full screen" to { setFullscreen(true) }) else emptyList())
        AlertDialog.Builder(activity).setTitle(subtitle(groups))
            .setItems(actions.map { activity.t(it.first) }.toTypedArray()) { _, which -> actions[which].second() }
            .create().also(activity::showInteraction)
    }

    private fun reorder(groups: Boolean, key: String) {
        if (search.text.isNotBlank()) return activity.toast(activity.t("Clear search before reordering."))
        moving = true
        ReorderDialog.show(activity, activity.t(if (groups) "Move groups" else "Move channels"), items(groups).map { it.key to it.name }, key,
            { keys -> saveOrder(groups, keys) }, { moving = false; render() })
    }

    override fun t(english: String) = activity.t(english)

    override fun items(groups: Boolean): List<ListEditorHost.Item> =
        if (groups) this.groups.filter { it != favoritesName }.map { ListEditorHost.Item(groupKey(it), it) }
        else channels.map { ListEditorHost.Item(channelKey(it), it.name) }

    override fun favorites(groups: Boolean) = if (groups) activity.library.favoriteGroups(scope) else activity.library.favorites(scope)

    override fun hidden(groups: Boolean) = if (groups) hiddenGroups() else activity.library.hiddenChannels(scope)

    override fun setFavorite(groups: Boolean, key: String, on: Boolean): Boolean = runCatching {
        if (groups) activity.library.setFavoriteGroup(scope, key, on) else activity.library.setFavorite(scope, key, on)
        render()
    }.onFailure { activity.toast(activity.t("Could not save changes.")) }.isSuccess

    override fun setHidden(groups: Boolean, key: String, hide: Boolean, done: (Boolean) -> Unit) {
        if (!groups) {
            done(runCatching { activity.library.setChannelHidden(scope, key, hide) }.isSuccess)
            return render()
        }
        val next = if (hide) hiddenGroups() + key else hiddenGroups() - key
        activity.authorize { pin ->
            val ok = activity.appSettings.setHiddenCategories(scope, next, pin) == AppSettings.PinResult.SUCCESS
            done(ok)
            render()
        }
    }

    override fun saveOrder(groups: Boolean, keys: List<String>) {
        val list = if (groups) "groups" else "channels:$group"
        runCatching {
            val full = activity.library.order(scope, list).ifEmpty { keys }
            activity.library.saveOrder(scope, list, ListMoves.mergeVisible(full, keys))
            render()
        }.onFailure { activity.toast(activity.t("Could not save changes.")) }
    }

    override fun subtitle(groups: Boolean) = activity.t(if (groups) "Groups" else "Channels") + (group?.takeIf { !groups }?.let { " · $it" } ?: "")

    /** GREEN: reloads the live catalogue. */
    fun refresh() {
        activity.catalogs.invalidate()
        activity.reloadLive()
    }

    fun update(entries: List<Entry>) {
        this.entries = entries
        render()
    }

    fun release() {
        handler.removeCallbacksAndMessages(null)
        playback.release()
    }

    private fun rows(labels: List<String>) = object : BaseAdapter() {
        override fun getCount() = labels.size
        override fun getItem(position: Int) = labels[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
            ((convertView as? TextView) ?: TextView(activity).apply {
                setTextColor(Color.WHITE)
                textSize = 14f
                isSingleLine = true
                setPadding(dp(10f), 0, dp(10f), 0)
                gravity = Gravity.CENTER_VERTICAL
            }).apply {
                text = labels[position]
                // Rows are sized so that VISIBLE_ROWS fit the list's height, never below a text line.
                layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LiveUiPolicy.rowHeight(parent?.height ?: 0, lineHeight))
            }
    }

    companion object {
        /** A button of a player's compact menu row: icon and localized label. */
        fun controlButton(activity: MainActivity, label: String, tag: String, click: () -> Unit) = TextView(activity).apply {
            text = activity.t(label)
            this.tag = tag
            textSize = 11f
            setTextColor(Color.WHITE)
            isFocusable = true
            isClickable = true
            MenuIcons.apply(this, label)
            val pad = (8 * activity.resources.displayMetrics.density).toInt()
            setPadding(pad, 0, pad, 0)
            setOnClickListener { click() }
        }

        /** An XMLTV listing as now / next; a programme without a stop time ends where the next starts. */
        fun xmltvGuide(programmes: List<XmltvGuide.Programme>, now: Long): EpgGuide.Guide {
            val list = programmes.mapIndexed { i, p ->
                EpgGuide.Program(p.title, p.description, p.start, if (p.end > 0) p.end else programmes.getOrNull(i + 1)?.start ?: p.start)
            }
            return EpgGuide.Guide(list.lastOrNull { it.startEpochSeconds <= now && now < it.endEpochSeconds }, list.firstOrNull { it.startEpochSeconds > now })
        }
    }
}
