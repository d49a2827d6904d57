/*
 * Implements PlaylistHost on top of MainActivity, so the playlist screen can list, add, edit,
 * delete and switch playlists through the activity's storage and connection methods. Playlists are
 * matched by their "live" scope from scopeFor, which decides which item is current, which local
 * entries are hidden and which account record belongs to a source. Edits are checked on the worker
 * by fetching the live catalog, and the results are then applied on the UI thread, unless the
 * activity has been destroyed by then.
 */
package app.lordalix

import android.app.AlertDialog

class MainActivityPlaylistHost(private val activity: MainActivity) : PlaylistHost {
    override fun items(): List<PlaylistHost.Item> {
        val currentScope = activity.source?.let { activity.scopeFor(it, "live") }
        // Synced sources are listed first and carry false as the last Item flag, while local ones
        // carry true.
        val synced = activity.sources.map { PlaylistHost.Item(it, if (it.type == "m3u") "M3U · Portal" else "Portal", activity.scopeFor(it, "live") == currentScope, false) }
        // A null from localSources is reported through storageReadProblem and treated as no local
        // playlists. Local entries whose live scope matches a synced source are dropped. Names for
        // which PlaylistNames.number is null sort after all numbered ones, and ties sort by name.
        val local = (activity.localSources() ?: run { activity.storageReadProblem(); emptyList() })
            .filter { candidate -> activity.sources.none { activity.scopeFor(it, "live") == activity.scopeFor(candidate, "live") } }
            .sortedWith(compareBy<Source> { PlaylistNames.number(it.name) ?: Int.MAX_VALUE }.thenBy { it.name })
            .map { PlaylistHost.Item(it, if (it.type == "m3u") "M3U" else "Xtream", activity.scopeFor(it, "live") == currentScope, true) }
        (synced + local).forEach { activity.refreshAccount(it.source, false) }
        // The line above calls refreshAccount with false for every listed source on each items()
        // call, while refresh() passes true.
        return synced + local
    }

    /**
     * A missing or non-numeric playlistCounter counts as 0, and unreadable local storage counts as
     * no names.
     */
    override fun nextName() = PlaylistNames.next((activity.localSources() ?: emptyList()).map { it.name }, activity.vault.get("playlistCounter")?.toIntOrNull() ?: 0)

    override fun select(source: Source) {
        // If this playlist is already active and has no problem, the settings window is only
        // closed through back. Otherwise, and also while playlistProblem is set, connectSource
        // reloads it.
        if (activity.playlistProblem == null && activity.source != null && activity.scopeFor(activity.source!!, "live") == activity.scopeFor(source, "live")) {
            back?.let { it(); return }
        }
        activity.connectSource(source)
    }

    override fun account(source: Source) = activity.accountStore.get(activity.scopeFor(source, "live"))
    override fun problem() = activity.playlistProblem

    override fun add(server: String, username: String, password: String, name: String) {
        // Normalization errors become a toast and nothing is connected.
        val normalized = try { ServerAddress.normalize(server) } catch (e: IllegalArgumentException) { return toast(e.message ?: t("Invalid server URL")) }
        activity.connectSource(Source(name, "xtream", normalized, username, password))
    }

    override fun addM3u(url: String, name: String) {
        val trimmed = url.trim()
        // The scheme check ignores case. The link is not fetched here.
        if (!trimmed.startsWith("http://", true) && !trimmed.startsWith("https://", true)) return toast(t("Enter a link that starts with http:// or https://."))
        // Links that xtreamFromM3u recognises are added as Xtream accounts under the same name.
        PlaylistAccounts.xtreamFromM3u(trimmed, name)?.let { add(it.server, it.username, it.password, name); return }
        activity.connectSource(Source(name, "m3u", trimmed))
    }

    override fun save(old: Source, updated: Source, done: (String?) -> Unit) {
        // Only Xtream servers are normalized here. A failure reports through done right away,
        // without starting the worker.
        val normalized = try { if (updated.type == "xtream") ServerAddress.normalize(updated.server) else updated.server } catch (e: IllegalArgumentException) { return done(e.message ?: t("Invalid server URL")) }
        activity.worker.execute {
            // Any exception below, including the require, reaches done with its message. A message
            // containing "http" or "password" is replaced by the generic sign-in text.
            try {
                val candidate = when (updated.type) {
                    "m3u" -> PlaylistAccounts.xtreamFromM3u(updated.server, updated.name)?.let { it.copy(server = ServerAddress.normalize(it.server)) } ?: updated
                    else -> updated.copy(server = normalized)
                }
                // Xtream servers pass through ServerAddress.resolve before the catalog is fetched.
                val resolved = if (candidate.type == "xtream") candidate.copy(server = ServerAddress.resolve(candidate.server)) else candidate
                // Loading the live catalog checks the edited details. An M3U source must yield at
                // least one live entry.
                val entries = activity.catalog(resolved, "live").entries("live")
                require(resolved.type != "m3u" || entries.isNotEmpty()) { "No supported streams found in this playlist" }
                activity.runOnUiThread {
                    if (activity.destroyed) return@runOnUiThread
                    // The stored source is replaced and the old scope's account is dropped before
                    // done(null), and only then does the app connect to the new source.
                    activity.replaceLocalSource(old, resolved)
                    activity.accountStore.remove(activity.scopeFor(old, "live"))
                    done(null)
                    activity.connectSource(resolved)
                }
            } catch (e: Exception) { activity.runOnUiThread { if (!activity.destroyed) done(e.message?.takeUnless { "http" in it || "password" in it } ?: t("Sign-in failed. Check the server, username and password.")) } }
        }
    }

    override fun delete(source: Source) {
        // Nothing is removed unless the Delete button in the dialog is pressed.
        activity.showInteraction(AlertDialog.Builder(activity).setTitle(activity.tf("Delete %1\$s?", source.name)).setMessage(t("The playlist and its sign-in are removed from this device.")).setPositiveButton(t("Delete")) { _, _ ->
            val removingCurrent = activity.source != null && activity.scopeFor(activity.source!!, "live") == activity.scopeFor(source, "live")
            activity.removeLocalSource(source)
            // Deleting the active playlist goes through revokeSyncedSource, while any other
            // deletion only redraws the list.
            if (removingCurrent) activity.revokeSyncedSource() else activity.playlistPage?.renderList()
        }.setNegativeButton(t("Cancel"), null).create())
    }

    /**
     * Once ensurePortalSync runs the callback, every account is refreshed with true, the list is
     * redrawn and a second toast is shown.
     */
    override fun refresh() { toast(t("Syncing playlists from website…")); activity.ensurePortalSync(false, true) { (activity.sources + (activity.localSources() ?: emptyList())).forEach { activity.refreshAccount(it, true) }; activity.playlistPage?.renderList(); toast(t("Playlists refreshed.")) } }
    /**
     * Back exists only while a source is active, and it closes the settings window.
     */
    override val back: (() -> Unit)? get() = if (activity.source != null) ({ activity.settingsWindow?.dismiss() }) else null
    override fun portalUrl() = activity.portal
    /**
     * If a permanent code cannot be obtained, the normalized activity.code is used, or "" when
     * that is null.
     */
    override fun deviceCode() = runCatching { activity.ensurePermanentDeviceCode() }.getOrElse { DeviceCodes.normalize(activity.code) ?: "" }
    /**
     * A failure to get the device code is ignored, and the portal dialog opens anyway.
     */
    override fun connectPortal() { runCatching { activity.ensurePermanentDeviceCode() }; activity.portalDialog() }
    override fun toast(message: String) = activity.toast(message)
    override fun t(english: String): String = activity.t(english)
}
