/*
 * Exercises the PLAYER settings page end to end through AppRun and then checks XtreamOutputPolicy,
 * LiveFormatPreferences and CatalogRepository directly. The UI tests sign in against the app's
 * stub provider, open the PLAYER page and click tagged controls. They then use app.until to wait
 * for effects that arrive later, such as reloaded channels, a ready player or new provider
 * requests. Counting request paths shows whether a catalogue was fetched again. The last three
 * tests need no running app: they build capabilities from small JSON objects and trace each
 * selection reason and cache rule.
 */
package app.lordalix

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.media3.ui.AspectRatioFrameLayout
import app.lordalix.XtreamOutputPolicy.Reason
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.IOException

/** Settings › PLAYER; the output-format, live-format and catalogue-cache rules. */
@RunWith(RobolectricTestRunner::class)
class PlayerSettingsTest {
    /**
     * Kept as a Lazy so close can tell whether an app was ever built; the last three tests never
     * touch app, so none is created for them.
     */
    private val started = lazy { AppRun() }
    private val app by started

    /**
     * Closes the app only if one was started, so the tests that use no app do not build one just
     * to close it.
     */
    @After fun close() { if (started.isInitialized()) app.close() }

    /**
     * Signs in to an Xtream account on the stub provider and waits for the live screen before
     * opening PLAYER; passing "plain" gives an account that declares no output formats.
     */
    private fun openPlayer(user: String = "demo") {
        app.type("signin-server", app.provider.url())
        app.type("signin-username", user)
        app.type("signin-password", "secret")
        app.click("signin-submit")
        app.until("live") { app.activity.live != null }
        app.activity.openSettings("PLAYER")
    }

    private fun view(tag: String) = app.tagged<View>(tag)!!
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * Uses endsWith, so only requests whose path ends with this action are counted; for example
     * requests("get_series") counts each "...action=get_series" request.
     */
    private fun requests(action: String) = app.provider.requests().count { it.endsWith("action=$action") }
    /**
     * The declared formats are shown only after the account is read, so this waits until a text in
     * the player-formats row starts with prefix.
     */
    private fun formatsShow(prefix: String) = app.until(prefix) { app.texts(view("player-formats")).any { it.startsWith(prefix) } }

    @Test fun zoomResizesThePlayerAndStaysAfterRestart() {
        openPlayer()
        // Choice 1 of player-picture is the second option, which the assertion shows to be zoom.
        app.click("settings-choice-1", view("player-picture"))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, app.activity.playback!!.view.resizeMode)
        // The live screen must come back after the restart before the resize mode is read again,
        // so the saved setting is what sets zoom.
        app.restart()
        app.until("live") { app.activity.live != null }
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, app.activity.playback!!.view.resizeMode)
    }

    @Test fun declaredM3u8IsAppliedAndLiveChannelsReload() {
        openPlayer()
        // This account declares m3u8 then ts, and the channel URLs still end in .ts, so ts is in
        // use before any choice is made.
        formatsShow("Provider formats: Declared\nm3u8, ts\n")
        val live = app.activity.live!!
        assertTrue(live.channels.all { it.url.endsWith(".ts") })
        // Choice 0 is the first declared format, m3u8; applying it must first ask for confirmation
        // in a dialog.
        app.click("settings-choice-0", view("player-formats"))
        app.click("player-format-apply", view("player-formats"))
        assertEquals("Change live output?", shadowOf(dialog()).title)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The captured live screen must reload its channels with .m3u8 URLs, and liveFormats must
        // store the choice for this source.
        app.until("m3u8 channels") { live.channels.isNotEmpty() && live.channels.all { it.url.endsWith(".m3u8") } }
        assertEquals("m3u8", app.activity.liveFormats.get(app.activity.source!!))
        // HLS plays: the channel's playlist is asked for and the player gets ready.
        app.activity.settingsWindow!!.dismiss()
        live.select(live.channels.first())
        app.until("hls") { app.activity.playback!!.player.playbackState == androidx.media3.common.Player.STATE_READY }
        // The request for the channel's .m3u8 path shows that the stream URL was built with the
        // chosen format.
        assertTrue(app.provider.requests().any { it.startsWith("/live/demo/secret/101.m3u8") })
    }

    @Test fun accountWithoutDeclarationShowsUnknownAndRefusesAChoice() {
        openPlayer("plain")
        formatsShow("Provider formats: Unknown")
        // With no declaration the row builds no choices view, so apply has nothing to send and
        // shows a toast instead.
        assertNull(app.tagged<View>("settings-choices", view("player-formats")))
        app.click("player-format-apply", view("player-formats"))
        assertEquals("Select a provider-advertised format first.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun epgSwitchTurnsTheGuideOff() {
        openPlayer()
        // Turning the switch off must store epgEnabled as false; then selecting a channel hides
        // the guide and sends no get_short_epg request.
        app.click("player-epg")
        assertFalse(app.activity.appSettings.epgEnabled)
        app.activity.settingsWindow!!.dismiss()
        val live = app.activity.live!!
        live.select(live.channels.first())
        assertEquals(View.GONE, live.epg.visibility)
        assertEquals(0, app.provider.requests().count { "action=get_short_epg" in it })
    }

    @Test fun preloadLoadsAllCataloguesAfterConnecting() {
        openPlayer()
        // Option 1 of player-content selects PREFETCH; choosing it fetches nothing by itself, and
        // the restart that follows starts the prefetch after connecting.
        app.click("settings-option-1", view("player-content"))
        assertEquals(AppSettings.ContentStrategy.PREFETCH, app.activity.appSettings.contentStrategy)
        assertEquals(0, requests("get_vod_streams"))
        app.restart()
        app.until("prefetch") { requests("get_vod_streams") > 0 && requests("get_series") > 0 }
        val catalogs = app.activity.catalogs
        // Each of the three catalogue kinds must end up cached under the token that is current
        // now.
        app.until("cached") { listOf("live", "movie", "series").all { catalogs.cached(it, catalogs.token()) != null } }
    }

    @Test fun clearingTheCacheMakesTheNextOpenReload() {
        openPlayer()
        val catalogs = app.activity.catalogs
        // Signing in already cached the live catalogue, so this count is taken first and the wait
        // below proves a new fetch.
        assertNotNull(catalogs.cached("live", catalogs.token()))
        val before = requests("get_live_streams")
        app.click("player-cache")
        assertEquals("Catalogue cache cleared. Current playback is unchanged.", ShadowToast.getTextOfLatestToast())
        // Once the cache is cleared, reloadLive must go back to the provider and cannot be served
        // from memory.
        app.activity.reloadLive()
        app.until("reload") { requests("get_live_streams") > before }
    }

    @Test fun detailsShowCapabilitiesAndVersionRowShowsTheBuild() {
        openPlayer()
        app.click("player-details")
        assertEquals(PlaybackCapabilities.summary(), shadowOf(dialog()).message.toString())
        // The version row shows the build on its value text, and clicking it opens a dialog whose
        // message begins with the same build.
        assertEquals("1.0 (7)", app.tagged<TextView>("settings-row-value", view("player-version"))!!.text.toString())
        app.click("player-version")
        assertTrue(shadowOf(dialog()).message.startsWith("Installed: 1.0 (7). "))
    }

    /**
     * Wraps any JSON value as user_info.allowed_output_formats, so tests can pass arrays, wrong
     * types or non-arrays; unknown leaves the field out.
     */
    private fun caps(formats: String) = XtreamOutputPolicy.parse(JSONObject("""{"user_info":{"allowed_output_formats":$formats}}"""))
    private val unknown = XtreamOutputPolicy.parse(JSONObject("""{"user_info":{}}"""))

    @Test fun outputPolicyKeepsServerOrderAndRefusesWhatIsNotDeclared() {
        // Entries are trimmed, lowercased and kept once in server order: "M3U8 " becomes m3u8 and
        // the second ts is dropped. Only m3u8 and ts are offered as choices, and the automatic
        // pick is the first of these, m3u8.
        val declared = caps("""["M3U8 ", "ts", "rtmp", "ts"]""")
        assertEquals(listOf("m3u8", "ts", "rtmp"), declared.declared)
        assertEquals(listOf("m3u8", "ts"), ProviderFormats.choices(declared))
        assertEquals(XtreamOutputPolicy.Selection("m3u8", Reason.AUTO_DECLARED), XtreamOutputPolicy.select(declared))
        // A declaration holding only rtmp has nothing playable to pick, and a choice of m3u8 is
        // refused when only ts is declared.
        assertEquals(Reason.NO_SUPPORTED_FORMAT, XtreamOutputPolicy.select(caps("""["rtmp"]""")).reason)
        assertEquals(Reason.NOT_DECLARED, XtreamOutputPolicy.select(caps("""["ts"]"""), explicitChoice = "m3u8").reason)
        // Asking for rtmp is refused as unsupported even though [1] is not a valid list.
        assertEquals(Reason.UNSUPPORTED_REQUEST, XtreamOutputPolicy.select(caps("[1]"), explicitChoice = "rtmp").reason)
        // A non-string entry or a bare string instead of an array makes the whole declaration
        // invalid.
        assertFalse(caps("""["ts", 1]""").valid)
        assertFalse(caps("\"ts\"").valid)
        // With no declaration a preference is not enough, but an explicit "TS" is accepted and
        // marked unverified.
        assertEquals(Reason.UNKNOWN_CAPABILITIES, XtreamOutputPolicy.select(unknown, preferred = "ts").reason)
        assertEquals(Reason.EXPLICIT_UNVERIFIED, XtreamOutputPolicy.select(unknown, explicitChoice = "TS").reason)
    }

    @Test fun liveFormatIsResolvedOnceAndChangedOnlyByADeclaredChoice() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = LiveFormatPreferences(context)
        val source = Source("A", "xtream", "http://h", "u", "p")
        val both = caps("""["m3u8", "ts"]""")
        var probes = 0
        // With both formats declared, resolve picks ts and stores it; the second call reads the
        // stored value, so the probe runs only once.
        assertEquals("ts", prefs.resolve(source) { probes++; both })
        assertEquals("ts", prefs.resolve(source) { probes++; both })
        assertEquals(1, probes)
        // Choices that are not declared, or made with unknown capabilities, are refused and leave
        // the stored ts in place.
        assertEquals(Reason.NOT_DECLARED, prefs.choose(source, caps("""["ts"]"""), "m3u8").reason)
        assertEquals(Reason.UNKNOWN_CAPABILITIES, prefs.choose(source, unknown, "m3u8").reason)
        assertEquals("ts", prefs.get(source))
        assertEquals(Reason.EXPLICIT_DECLARED, prefs.choose(source, both, "m3u8").reason)
        // A new instance reads the explicit m3u8 from storage, and its probe lambda throws if it
        // is called, which shows the choice is not checked again.
        assertEquals("m3u8", LiveFormatPreferences(context).resolve(source) { error("An explicit choice is not probed again") })
        // An automatic m3u8 is a legacy default: it moves to ts once ts is declared.
        val legacy = source.copy(username = "v")
        assertEquals("m3u8", prefs.resolve(legacy) { caps("""["m3u8"]""") })
        assertEquals("ts", LiveFormatPreferences(context).resolve(legacy) { both })
        // A failed probe falls back to ts and is not repeated.
        val failing = source.copy(username = "w")
        assertEquals("ts", prefs.resolve(failing) { throw IOException("down") })
        assertEquals("ts", prefs.resolve(failing) { error("A failed probe is not repeated") })
    }

    @Test fun catalogueCacheServesOnceEvictsAndDropsStaleLoads() {
        val calls = mutableListOf<String>()
        var during: (CatalogRepository) -> Unit = {}
        lateinit var repo: CatalogRepository
        // The loader records each kind, runs the during hook and returns two entries; maxEntries =
        // 4 counts entries, so two catalogues fill the budget.
        repo = CatalogRepository({ _, kind -> calls += kind; during(repo); List(2) { Entry("$kind$it", kind, "g") } }, maxEntries = 4)
        val xtream = Source("A", "xtream", "http://h", "u", "p")
        val token = repo.activate(xtream)
        repo.load("live", token)
        // The second load of live is served from the cache, so calls records live only once.
        assertEquals(2, repo.load("live", token)!!.size)
        assertEquals(listOf("live"), calls)
        // An invalidate while loading voids the old token: nothing is published or served.
        during = { it.invalidate() }
        assertNull(repo.load("movie", token))
        during = {}
        // The invalidate inside the movie load replaced the token; fresh is the new one, the old
        // token is refused, and movie was not published under fresh.
        val fresh = repo.token()
        assertNull(repo.load("live", token))
        assertNull(repo.cached("movie", fresh))
        // Two catalogues of two fit the budget of four; the least recently used one goes.
        repo.load("live", fresh); repo.load("movie", fresh); repo.cached("live", fresh); repo.load("series", fresh)
        assertNull(repo.cached("movie", fresh))
        assertNotNull(repo.cached("live", fresh))

        // Loading movie throws, so prefetch reports live and series as loaded, movie as failed,
        // and not stale.
        val partial = CatalogRepository({ _, kind -> if (kind == "movie") throw IOException("down") else emptyList() })
        val result = partial.prefetch(partial.activate(xtream))
        assertEquals(CatalogRepository.PrefetchResult(setOf("live", "series"), setOf("movie"), false), result)
        // For an m3u source only the live catalogue is prefetched, and prefetching with token 1
        // reports a stale result.
        assertEquals(setOf("live"), partial.prefetch(partial.activate(xtream.copy(type = "m3u"))).loaded)
        assertTrue(partial.prefetch(1).stale)
    }
}
