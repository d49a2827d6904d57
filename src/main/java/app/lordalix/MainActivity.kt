package app.lordalix

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The hub: keeps the connected source and the saved playlists, loads catalogues off the UI
 * thread and switches between the sign-in page, Live TV and the settings panel.
 */
class MainActivity : Activity() {
    lateinit var vault: Vault
    lateinit var appSettings: AppSettings
    lateinit var library: LibraryPreferences
    lateinit var liveFormats: LiveFormatPreferences
    lateinit var accountStore: AccountStore
    val worker: ExecutorService = Executors.newCachedThreadPool()
    val catalogs = CatalogRepository({ s, k -> catalog(s, k).entries(k) })
    val xmltv = XmltvRepository { MetadataStreams.guide(this, it) }
    private lateinit var localPlaylists: LocalPlaylists
    private lateinit var root: FrameLayout

    /** The connected source; null on the sign-in page. */
    var source: Source? = null
    /** Playlists synced from the portal; empty until the device is paired. */
    var sources: List<Source> = emptyList()
    var playlistProblem: PlaylistAccounts.Problem? = null
    var destroyed = false
    /** True between onStart and onStop. */
    var foreground = false
        private set
    private var pausedByStop = false
    var playlistPage: PlaylistPage? = null
    var settingsWindow: Dialog? = null
    var live: LiveScreen? = null
    var vod: VodScreen? = null
    var code = ""
    /** The dialog shown last through [showInteraction]. */
    var interaction: Dialog? = null
        private set
    private var connecting = 0L
    private val accountChecks = mutableSetOf<String>()

    /** The portal's HTTPS address, a stored setting. */
    var portal: String
        get() = getSharedPreferences("portal", Context.MODE_PRIVATE).getString("url", "").orEmpty()
        set(value) { getSharedPreferences("portal", Context.MODE_PRIVATE).edit().putString("url", value).apply() }

    val playlistHost by lazy { MainActivityPlaylistHost(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Vault.saveFailureListener = { runOnUiThread { toast("Secure storage could not be saved.") } }
        Vault.dataLossListener = { count -> runOnUiThread { toast("$count saved values could not be opened and were set aside.") } }
        vault = Vault(this)
        appSettings = AppSettings(this)
        library = LibraryPreferences(this)
        liveFormats = LiveFormatPreferences(this)
        accountStore = AccountStore(getSharedPreferences("accounts", Context.MODE_PRIVATE))
        localPlaylists = LocalPlaylists(vault) { scopeFor(it, "live") }
        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        setContentView(root)
        runCatching { ensurePermanentDeviceCode() }
        sources = portalSync.saved()
        // A saved playlist reconnects; otherwise the sign-in page shows.
        val saved = vault["activeSource"]?.let { runCatching { Source.from(JSONObject(it)) }.getOrNull() }
        if (saved != null) connectSource(saved) else showSignIn()
        BackCompat.register(this) { onBack() }
    }

    /** Back on the VOD screen or Live TV goes through its own rules, ending with the exit question. */
    private fun onBack() {
        vod?.let { return it.back() }
        live?.back() ?: finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = onBack()

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        vod?.onKey(keyCode) ?: (live?.takeIf { keyCode != KeyEvent.KEYCODE_BACK }?.onKey(keyCode, event) == true) || super.onKeyDown(keyCode, event)

    /** A player paused by leaving the app plays again on return. */
    override fun onStart() {
        super.onStart()
        foreground = true
        if (pausedByStop) playback?.player?.playWhenReady = true
        pausedByStop = false
    }

    /** Coming to the foreground quietly notices link requests and playlist changes on the portal. */
    override fun onResume() {
        super.onResume()
        ensurePortalSync(true, false) {}
    }

    override fun onStop() {
        foreground = false
        pausedByStop = playback?.player?.playWhenReady == true
        playback?.player?.playWhenReady = false
        super.onStop()
    }

    override fun onDestroy() {
        destroyed = true
        closeVod()
        live?.release()
        worker.shutdownNow()
        super.onDestroy()
    }

    fun t(english: String): String = L10n.text(this, english)
    fun tf(english: String, vararg args: Any): String = String.format(t(english), *args)
    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    fun showInteraction(dialog: Dialog) {
        interaction = dialog
        dialog.show()
    }

    /** A stable identity of the source plus the kind, hashed. */
    fun scopeFor(source: Source, kind: String): String {
        val identity = if (source.id.isNotBlank()) "portal:${source.id}"
        else "${source.type}|${source.server.trimEnd('/')}|${source.username}"
        return AppSettings.sourceScope("$identity|$kind")
    }

    fun localSources(): List<Source>? = localPlaylists.list()
    fun replaceLocalSource(old: Source, updated: Source) {
        if (!localPlaylists.replace(old, updated)) storageReadProblem()
    }
    fun removeLocalSource(source: Source) {
        if (!localPlaylists.remove(source)) storageReadProblem()
    }
    fun storageReadProblem() = toast("Saved playlists could not be read.")

    /** The catalogue of one kind: Xtream with the chosen live output, M3U through the playlist reader. */
    fun catalog(source: Source, kind: String): Catalog =
        if (source.type == "m3u") Catalog(source, playlistDocument = { MetadataStreams.playlist(this, it) })
        else Catalog(source, if (kind == "live") liveFormats.resolve(source) { ProviderFormats.parse(Net.json(ProviderFormats.accountUrl(source))) } else "ts")

    /** Reads the account's status and expiry once per session, or again when forced. */
    fun refreshAccount(source: Source, force: Boolean) {
        if (source.type != "xtream") return
        val scope = scopeFor(source, "live")
        synchronized(accountChecks) { if (!accountChecks.add(scope) && !force) return }
        worker.execute {
            val state = accountState(source) ?: return@execute
            accountStore.put(scope, state)
            runOnUiThread { if (!destroyed) playlistPage?.renderList() }
        }
    }

    /** The account's status and expiry as player_api.php tells them now; null when unreadable. */
    private fun accountState(source: Source): PlaylistAccounts.State? = if (source.type != "xtream") null
        else runCatching { PlaylistAccounts.parse(Net.json(ProviderFormats.accountUrl(source)), System.currentTimeMillis() / 1000) }.getOrNull()

    /** Resolves the address, loads the live catalogue off the UI thread, then shows Live TV. */
    fun connectSource(source: Source) {
        val attempt = ++connecting
        showMessage(t("Loading channels…"))
        worker.execute {
            var resolved = source
            val result = runCatching {
                if (source.type == "xtream") resolved = source.copy(server = ServerAddress.resolve(source.server))
                val token = catalogs.activate(resolved)
                resolved to (catalogs.load("live", token) ?: throw IOException("Loading cancelled"))
            }
            // A failed attempt is explained with the account's state read for this attempt.
            val state = if (result.isFailure) accountState(resolved) else null
            runOnUiThread {
                if (destroyed || attempt != connecting) return@runOnUiThread
                result.onSuccess { (resolved, entries) ->
                    this.source = resolved
                    playlistProblem = null
                    vault.put("activeSource", resolved.json().toString())
                    if (resolved.id.isBlank() && !localPlaylists.remember(resolved)) storageReadProblem()
                    settingsWindow?.dismiss()
                    refreshAccount(resolved, true)
                    // Preload: the other catalogues load in the background while Live TV shows.
                    if (appSettings.contentStrategy == AppSettings.ContentStrategy.PREFETCH) catalogs.token().let { worker.execute { catalogs.prefetch(it) } }
                    showLive(entries)
                }.onFailure { e ->
                    catalogs.deactivate()
                    this.source = null
                    val network = e is IOException
                    state?.let { accountStore.put(scopeFor(source, "live"), it) }
                    playlistProblem = PlaylistAccounts.problem(source.name, e.message, network, state ?: accountStore.get(scopeFor(source, "live")), System.currentTimeMillis() / 1000)
                    if (settingsWindow?.isShowing == true) playlistPage?.renderList() else showSignIn()
                }
            }
        }
    }

    /** Ends the connected source after its playlist was deleted or unlinked. */
    fun revokeSyncedSource() {
        live?.release()
        live = null
        catalogs.deactivate()
        source = null
        vault.remove("activeSource")
        settingsWindow?.dismiss()
        showSignIn()
        toast(t("The selected playlist was removed. Choose another source."))
    }

    fun ensurePermanentDeviceCode(): String {
        vault["deviceCode"]?.let(DeviceCodes::normalize)?.let { code = it; return it }
        val generated = DeviceCodes.generate()
        check(vault.put("deviceCode", generated)) { "Device code could not be saved" }
        code = generated
        return generated
    }

    fun ensurePortalSync(quiet: Boolean, force: Boolean, done: () -> Unit) = portalSync.sync(quiet, force, done)
    fun portalDialog() = portalSync.dialog()
    val portalSync by lazy { PortalSync(this) }

    /** Opens a category, asking for the PIN first when it is locked. */
    fun openCategory(kind: String, group: String, open: () -> Unit) {
        val current = source ?: return
        if (!appSettings.isCategoryLocked(scopeFor(current, kind), group)) open() else CategorySettings(this).unlock(open)
    }

    /** Redraws the lists after hidden, locked or favourite sets changed. */
    fun catalogChanged() {
        live?.render()
        vod?.render()
    }

    private fun showMessage(text: String) {
        closeVod()
        live?.release()
        live = null
        root.removeAllViews()
        root.addView(TextView(this).apply {
            this.text = text
            textSize = 18f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** The sign-in page is the playlist page without a way back. */
    fun showSignIn() {
        closeVod()
        live?.release()
        live = null
        root.removeAllViews()
        val page = PlaylistPage(this, playlistHost).also { playlistPage = it }
        root.addView(ScrollView(this).apply { addView(page); isFillViewport = true })
    }

    private fun showLive(entries: List<Entry>) {
        closeVod()
        live?.release()
        root.removeAllViews()
        playlistPage = null
        live = LiveScreen(this, entries).also { root.addView(it.view) }
    }

    /** Reloads the live catalogue of the connected source into the Live TV screen. */
    fun reloadLive() {
        val token = catalogs.token()
        worker.execute {
            val entries = runCatching { catalogs.load("live", token) }.getOrNull()
            runOnUiThread { if (!destroyed && entries != null) live?.update(entries) }
        }
    }

    /** The playing screen's player, while one exists. */
    val playback: Playback? get() = live?.playback

    /** The subtitle and audio sheet over the player. */
    fun openSubtitles(audio: Boolean) {
        val player = playback ?: return
        showInteraction(SubtitleSheet(this, PlayerSubtitles(this, player), audio))
    }

    /** Movies or series over Live TV, whose lists hide meanwhile. */
    fun showVod(kind: String) {
        if (source == null) return
        val screen = vod
        if (screen != null) screen.load(kind) else vod = VodScreen(this, kind).also { root.addView(it.view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
        live?.view?.visibility = View.INVISIBLE
    }

    /** Back to Live TV: the VOD screen hands the player back and closes. */
    fun closeVod() {
        val screen = vod ?: return
        vod = null
        screen.release()
        root.removeView(screen.view)
        live?.view?.visibility = View.VISIBLE
    }

    /** Runs [then] with the PIN when one is set (asked for first), else with null. */
    fun authorize(then: (String?) -> Unit) = CategorySettings(this).authorize(then)

    /** Opens the settings panel on [start] or its first section. */
    fun openSettings(start: String? = null) {
        settingsWindow = SettingsPanel.show(this, SettingsPanel.Info(macCode = code), start) { section, page ->
            page.reset()
            page.removeAllViews()
            when (section) {
                "PLAYLIST" -> page.custom(PlaylistPage(this, playlistHost).also { playlistPage = it })
                "CATEGORIES" -> CategorySettings(this).render(page)
                "SUBTITLES" -> PlaybackSettingsPage.build(this, page) { page.rerender() }
                "PLAYER" -> PlayerSettings(this).render(page)
            }
        }.apply {
            // With no source left (e.g. a playlist failed to load meanwhile) the sign-in page shows.
            setOnDismissListener { settingsWindow = null; if (source != null) playlistPage = null else showSignIn() }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A playlist file picked with the system's document picker opens as an M3U source.
        val uri = data?.data
        if (requestCode == PlaylistPage.PICK_PLAYLIST && resultCode == RESULT_OK && uri != null) {
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            connectSource(Source(playlistHost.nextName(), "m3u", uri.toString()))
        }
    }

    /** Account states per scope, kept across restarts. */
    class AccountStore(private val prefs: android.content.SharedPreferences) {
        fun get(scope: String): PlaylistAccounts.State? =
            prefs.getString(scope, null)?.let { runCatching { PlaylistAccounts.State.from(JSONObject(it)) }.getOrNull() }
        fun put(scope: String, state: PlaylistAccounts.State) = prefs.edit().putString(scope, state.json().toString()).apply()
        fun remove(scope: String) = prefs.edit().remove(scope).apply()
    }
}
