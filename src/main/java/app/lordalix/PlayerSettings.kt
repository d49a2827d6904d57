/*
 * Builds the PLAYER settings page in render, group by group, and connects each row to the
 * activity: picture size through Playback.choosePicture, the EPG toggle and content strategy
 * written straight to appSettings, cache clearing and information dialogs. Provider formats live
 * in a nested page that fills in later: formats reads the Xtream account metadata on the worker,
 * then on the UI thread swaps its placeholder for declared. declared's apply row asks for
 * confirmation and passes the choice to choose. choose acts only when the saved selection's reason
 * is EXPLICIT_DECLARED; it then stops playback, invalidates catalogues, reloads live channels and
 * re-renders the page.
 */
package app.lordalix

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import android.view.View
import app.lordalix.AppSettings.ContentStrategy

/** Settings › PLAYER: picture, provider formats and live output, guide, content, cache, details. */
class PlayerSettings(private val activity: MainActivity) {
    private val settings = activity.appSettings
    private fun t(english: String) = activity.t(english)

    fun render(page: SettingsPage) {
        // The playing screen's preferences when one exists, else the same stored preference.
        val pictures = activity.playback?.pictures ?: PicturePreferences(activity) { null }
        page.group(t("Picture size: Fit / Zoom / Stretch"))
        // Each translated label splits into title and subtitle; one without " — " gets an empty
        // subtitle below.
        val labels = Playback.PICTURE_LABELS.map { t(it).split(" — ", limit = 2) }
        val modes = Playback.PICTURE_MODES
        // The stored mode picks the preselected index; a value not among the modes gives -1.
        page.choices(labels.map { it[0] to it.getOrElse(1) { "" } }, modes.indexOf(pictures.load())) { Playback.choosePicture(activity, pictures, modes[it]) }
        // Tags the view that choices just added, the page's last child.
        page.getChildAt(page.childCount - 1).tag = "player-picture"

        page.group(t("Provider formats / live output"))
        // A separate page lets the asynchronous result replace only its own content, scaled to the
        // screen width like the panel.
        val formats = SettingsPage(activity, SettingsPanel.scale(activity.resources.configuration.screenWidthDp)).apply { tag = "player-formats" }
        page.custom(formats)
        formats(page, formats)

        page.group(t("Live TV"))
        val live = page.card()
        live.toggle(R.drawable.menu_info, t("Live TV EPG (Xtream now / next)"), null, settings.epgEnabled) { on ->
            settings.epgEnabled = on
            // Turning the guide off hides the live screen's guide at once; turning it on does not
            // show it here.
            if (!on) activity.live?.epg?.visibility = View.GONE
        }.tag = "player-epg"
        live.row(R.drawable.menu_live, t("Live Tv Type")) { info(t("Live Tv Type"), t(LIVE_TYPE)) }
        page.note(t(GUIDE))

        page.group(t("Content Strategy"))
        page.card().segment(R.drawable.menu_list, t("Content Strategy"), null,
            listOf(t("Load Data On Runtime"), t("Preload Catalogue Metadata")), settings.contentStrategy.ordinal) {
            // The segment index maps to ContentStrategy by ordinal, so the two labels must stay in
            // the enum's order.
            settings.contentStrategy = ContentStrategy.entries[it]
        }.tag = "player-content"
        page.note(t(STRATEGY))

        page.group(t("Clear Cache"))
        // The tag is set on the action's parent view.
        page.card().action(R.drawable.menu_delete, t("Clear catalogue cache"), t(CACHE), t("Clear")) { clearCache() }
            .let { (it.parent as View).tag = "player-cache" }

        page.group(t("More Settings"))
        val more = page.card()
        more.row(R.drawable.menu_audio, t("Playback / audio details")) { details() }.tag = "player-details"
        more.row(R.drawable.menu_movie, t("Choose VOD Player")) { info(t("Choose VOD Player"), t(VOD_PLAYER)) }
        more.row(R.drawable.menu_power, t("Auto Boot On Start"), value = t("Off")) { info(t("Auto Boot On Start"), t(AUTO_BOOT)) }
        more.action(R.drawable.menu_network, t("Network"), t(NETWORK), t("Open network settings")) { network() }
        val version = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
        more.row(R.drawable.menu_refresh, t("Check For Updates"), value = version) {
            info(t("Check For Updates"), activity.tf(UPDATES, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE))
        }.tag = "player-version"
        more.row(R.drawable.menu_info, t("Application Info"), value = version) {
            info(t("Application Info"), "LORDALIX $version\n\n" + t("No ads or bundled channels. Device identity recovery after clearing app data is not implemented."))
        }
        more.row(R.drawable.menu_list, t("Open-source notices")) { activity.toast(t("Open-source notices are unavailable in this package.")) }
    }

    /** Reads the account's declared formats off the UI thread, then shows them with the choices. */
    private fun formats(page: SettingsPage, area: SettingsPage) {
        // Without a playlist, or for a non-Xtream source, only a note is shown and nothing is
        // fetched.
        val source = activity.source ?: return area.note(t("Choose a playlist first."))
        if (source.type != "xtream") return area.note(t("Provider formats are available for Xtream sources only."))
        // A placeholder that removeAllViews clears when the result arrives.
        area.note(t("Reading provider format metadata…"))
        activity.worker.execute {
            // Network and parse failures are caught here and handled on the UI thread.
            val read = runCatching { ProviderFormats.parse(Net.json(ProviderFormats.accountUrl(source))) }
            activity.runOnUiThread {
                // No views are touched once the activity is destroyed.
                if (activity.destroyed) return@runOnUiThread
                area.removeAllViews()
                read.onSuccess { declared(page, area, source, it) }.onFailure { e ->
                    area.note(activity.tf(UNREADABLE, if (e is HttpStatusException) " (HTTP ${e.status})" else ""))
                }
            }
        }
    }

    /** The declaration, the configured output, the supported choices and the apply row. */
    private fun declared(page: SettingsPage, area: SettingsPage, source: Source, capabilities: XtreamOutputPolicy.Capabilities) {
        area.note(ProviderFormats.display(capabilities))
        val configured = activity.liveFormats.get(source)
        area.note(activity.tf(CONFIGURED, configured))
        val choices = ProviderFormats.choices(capabilities)
        // Starts as the configured format only when the provider lists it; otherwise the user must
        // pick one before applying.
        var chosen = configured.takeIf { it in choices }
        // Each choice must be a key of FORMAT_NAMES, as getValue throws for others; with no
        // choices only the apply row is shown.
        if (choices.isNotEmpty()) area.choices(choices.map { it to FORMAT_NAMES.getValue(it) }, choices.indexOf(configured)) { chosen = choices[it] }
        area.card().row(R.drawable.menu_refresh, t("Apply selected format")) {
            val format = chosen ?: return@row activity.toast(t("Select a provider-advertised format first."))
            AlertDialog.Builder(activity).setTitle(t("Change live output?")).setMessage(activity.tf(RELOAD, format))
                .setPositiveButton(t("Apply and reload")) { _, _ -> choose(page, source, capabilities, format) }
                .setNegativeButton(t("Cancel"), null).create().also(activity::showInteraction)
        }.tag = "player-format-apply"
    }

    /** Saves the explicit choice, stops playback and reloads the live channels with the new format. */
    private fun choose(page: SettingsPage, source: Source, capabilities: XtreamOutputPolicy.Capabilities, format: String) {
        // If saving throws, a notice is shown and playback and catalogues are left as they are.
        val selection = runCatching { activity.liveFormats.choose(source, capabilities, format) }
            .getOrElse { return activity.toast(t("Could not save the output format. Nothing changed.")) }
        // A selection accepted for any other reason leaves playback and catalogues untouched.
        if (selection.reason != XtreamOutputPolicy.Reason.EXPLICIT_DECLARED)
            return activity.toast(t("The provider did not declare that supported format. Nothing changed."))
        // Playback stops before the reload so no stream keeps using the old format; rerender then
        // shows the new configured output.
        activity.playback?.stop()
        activity.catalogs.invalidate()
        activity.reloadLive()
        page.rerender()
    }

    /** Drops catalogue metadata, the XMLTV guide and posters; the player keeps playing. */
    private fun clearCache() {
        // Only catalogue, guide and poster caches are cleared; the playback object is not touched.
        activity.catalogs.invalidate()
        activity.xmltv.clear()
        VodCatalogView.clearPosters()
        activity.toast(t("Catalogue cache cleared. Current playback is unchanged."))
    }

    /** The device's decoders and, while something plays, the audio tracks of the stream. */
    private fun details() {
        // Audio track details are added only while an entry is playing.
        val playing = activity.playback?.takeIf { it.entry != null }
        info(t("Playback / audio details"), PlaybackCapabilities.summary() +
            (playing?.let { "\n\n" + PlaybackAudioDiagnostics.details(it.player.currentTracks) } ?: ""))
    }

    private fun network() {
        try {
            // Devices without a handler for the wireless settings screen get a toast instead.
            activity.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        } catch (_: ActivityNotFoundException) {
            activity.toast(t("Network settings are not available on this device."))
        }
    }

    private fun info(title: String, text: String) =
        AlertDialog.Builder(activity).setTitle(title).setMessage(text).setPositiveButton(t("Close"), null).create().also(activity::showInteraction)

    companion object {
        // Display names for the format codes the provider may declare.
        private val FORMAT_NAMES = mapOf("m3u8" to "HLS", "ts" to "MPEG-TS")
        // Templates for activity.tf: %1$s takes a string, and UPDATES' %2$d needs the integer
        // version code.
        private const val UNREADABLE = "Could not read provider format metadata%1\$s. Nothing changed. No alternative URL or identity was attempted."
        private const val CONFIGURED = "Configured output: %1\$s. An existing choice or legacy default does not prove availability for every channel. No format changes automatically after an error."
        private const val RELOAD = "This stops current playback and reloads live channels using %1\$s. It does not add audio codecs or guarantee that the provider serves every channel in this format."
        private const val UPDATES = "Installed: %1\$s (%2\$d). This development build has no hosted update service. Install only the next signed LORDALIX Test APK provided in your chat; existing settings are retained."
        private const val GUIDE = "Guide information is shown when your Xtream provider supplies it. Missing guide data never stops playback.\n\nRedirect checking and stream URL format toggles are not copied from unknown reference behavior. A live output format changes only after your explicit selection of a provider-advertised option. HTTP 403 never triggers automatic format switching."
        private const val STRATEGY = "On demand loads each catalogue when opened. Preload fetches live, movie and series catalogue metadata sequentially into bounded memory; it does not download streams or every episode. M3U sources only contain live entries."
        private const val CACHE = "Clears session catalogue metadata, poster images and programme information only. Saved sign-ins, device ID, playlists and parental controls are not removed."
        private const val NETWORK = "Open Android network settings to inspect Wi-Fi or Ethernet. No connection test contacts your playlist provider."
        private const val VOD_PLAYER = "Exo Player (Media3) — active for movies and series.\n\nAndroid Player and VLC are not available in this build. No nonfunctional player switch is shown. This setting does not establish the live stream format or resolve unsupported audio."
        private const val LIVE_TYPE = "Normal Type — current video-background, groups-and-channels layout. Single channel press opens full screen; Back restores lists while playback continues.\n\nThe reference does not show what Modern Type changes, so a pretend alternative is not included."
        private const val AUTO_BOOT = "Disabled. This build does not launch itself after device boot. Modern Android restricts background activity launches; no unsupported auto-boot switch is offered."
    }
}
