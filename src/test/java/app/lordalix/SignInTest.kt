/*
 * Drives the sign-in page through AppRun against the stub provider: empty or wrong input, Xtream
 * sign-in, M3U links and files, and the saved-playlist list in settings. Most tests type into
 * tagged fields, click, then wait with app.until until the live channel list or a problem view
 * appears. Restarts check that the chosen source and account state are kept. Playlist changes are
 * made through playlistHost while the PLAYLIST settings page is open.
 */
package app.lordalix

import android.widget.ListView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Start, Xtream sign-in, M3U playlists, saved playlists. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = AppRun()

    @After fun close() = app.close()

    private fun channels(): List<String> {
        // Reads each adapter item as a String; these are the channel labels in "number  name"
        // form.
        val list = app.tagged<ListView>("live-channels")!!
        return (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
    }

    private fun signIn(user: String = "demo") {
        app.type("signin-server", app.provider.url())
        app.type("signin-username", user)
        app.type("signin-password", "secret")
        app.click("signin-submit")
    }

    @Test fun startShowsSignInPageWithDeviceCode() {
        val texts = app.texts(app.root())
        // The start page shows the welcome text and the direct sign-in heading.
        assertTrue(texts.contains("Welcome to LORDALIX"))
        assertTrue(texts.contains("02 · DIRECT XTREAM SIGN IN"))
        val code = app.tagged<android.widget.TextView>("playlist-device-code")!!.text.toString()
        // The device code must be six pairs of upper-case hex digits joined by colons, after "ID:"
        // and two spaces.
        assertTrue(code, Regex("ID:  ([0-9A-F]{2}:){5}[0-9A-F]{2}").matches(code))
    }

    @Test fun blankFieldsAreRefused() {
        // Each button checks its own fields first: empty Xtream fields, then an empty URL, then a
        // scheme other than http or https.
        app.click("signin-submit")
        assertEquals("Enter server, username and password.", ShadowToast.getTextOfLatestToast())
        app.click("signin-open")
        assertEquals("Enter a playlist or stream URL.", ShadowToast.getTextOfLatestToast())
        app.type("signin-url", "ftp://example/list.m3u")
        app.click("signin-open")
        assertEquals("Enter a link that starts with http:// or https://.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun xtreamSignInShowsLiveGroupsAndSurvivesRestart() {
        signIn()
        app.until("live screen") { app.tagged<ListView>("live-channels") != null }
        // The stub provider has two live channels; this also checks that a get_live_streams
        // request was sent.
        assertEquals(listOf("1  News One", "2  News Two"), channels())
        assertTrue(app.provider.requests().any { "action=get_live_streams" in it })
        assertEquals("xtream", app.activity.source!!.type)
        assertTrue(app.activity.source!!.server.startsWith("http://"))
        app.restart()
        app.until("reconnect") { app.tagged<ListView>("live-channels") != null }
        // The restart reconnects to the saved source, which took the first default name PLAY-1.
        assertEquals("PLAY-1", app.activity.source!!.name)
        // Account state is stored per scope of source and "live", and the sign-in recorded it as
        // Active.
        val state = app.activity.accountStore.get(app.activity.scopeFor(app.activity.source!!, "live"))
        assertEquals("Active", state!!.status)
    }

    @Test fun wrongPasswordShowsProblemOnSignInPage() {
        app.type("signin-server", app.provider.url())
        app.type("signin-username", "demo")
        app.type("signin-password", "wrong")
        app.click("signin-submit")
        app.until("problem") { app.tagged<android.view.View>("playlist-problem") != null }
        // A failed sign-in leaves no source selected.
        assertNull(app.activity.source)
        // The first attempt already tells the account's own problem, read for this attempt.
        val problem = app.texts(app.tagged("playlist-problem")!!)
        assertTrue(problem.toString(), problem.first().endsWith("is not working") && problem.any { it.startsWith("The account is disabled.") })
    }

    @Test fun playlistFailingInSettingsLeavesTheSignInPageOnClose() {
        signIn()
        app.until("live screen") { app.tagged<ListView>("live-channels") != null }
        app.activity.openSettings("PLAYLIST")
        // The missing M3U shows a problem view; closing settings then returns to the sign-in page,
        // and a normal sign-in still works.
        app.activity.playlistHost.addM3u(app.provider.url() + "/missing.m3u", "PLAY-2")
        app.until("problem") { app.tagged<android.view.View>("playlist-problem") != null }
        app.activity.settingsWindow!!.dismiss()
        app.until("sign-in page") { app.tagged<android.view.View>("signin-submit") != null }
        signIn()
        app.until("live screen") { app.tagged<ListView>("live-channels") != null }
    }

    @Test fun m3uPlaylistShowsItsLiveChannelsAndGetPhpBecomesXtream() {
        app.type("signin-url", app.provider.url() + "/playlist.m3u")
        app.click("signin-open")
        app.until("live screen") { app.tagged<ListView>("live-channels") != null }
        assertEquals("m3u", app.activity.source!!.type)
        // The M3U's live entries are cached under the current token, and each entry's epgUrl comes
        // from the playlist header.
        val all = app.activity.catalogs.cached("live", app.activity.catalogs.token())!!
        assertEquals(listOf("News One", "Sport One"), all.map { it.name })
        assertEquals("news.one", all[0].epgId)
        assertTrue(all[0].epgUrl.endsWith("/xmltv.php?username=demo&password=secret"))

        app.activity.openSettings("PLAYLIST")
        // A get.php link added as an M3U is turned into an Xtream source whose server is the
        // provider URL.
        app.activity.playlistHost.addM3u(app.provider.url() + "/get.php?username=demo&password=secret&type=m3u_plus", "PLAY-9")
        app.until("xtream from get.php") { app.activity.source?.type == "xtream" }
        assertEquals(app.provider.url(), app.activity.source!!.server)
    }

    @Test fun localPlaylistFileOpensAsM3u() {
        val text = "#EXTM3U\n#EXTINF:-1 group-title=\"Local\",Local One\n${app.provider.url()}/live/demo/secret/101.ts\n"
        val uri = android.net.Uri.parse("content://downloads/list.m3u")
        // Registers the playlist text at a content URI, so opening that URI returns these bytes.
        org.robolectric.Shadows.shadowOf(app.activity.contentResolver).registerInputStream(uri, text.byteInputStream())
        val shadow = org.robolectric.Shadows.shadowOf(app.activity)
        app.click("signin-file")
        // The file button must start an ACTION_OPEN_DOCUMENT picker; handing back a result with
        // the URI opens the list.
        val picker = shadow.nextStartedActivityForResult
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadow.receiveResult(picker.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri))
        app.until("local list") { app.tagged<ListView>("live-channels") != null }
        assertEquals(listOf("1  Local One"), channels())
    }

    @Test fun savedPlaylistsCanBeSelectedEditedAndDeleted() {
        signIn()
        app.until("first") { app.activity.source != null }
        app.activity.openSettings("PLAYLIST")
        val host = app.activity.playlistHost
        // nextName gives PLAY-2 here; adding the playlist also connects it, which is why the wait
        // checks for an m3u source.
        host.addM3u(app.provider.url() + "/playlist.m3u", host.nextName())
        app.until("second") { app.activity.source?.type == "m3u" }
        app.activity.openSettings("PLAYLIST")
        app.until("rows") { app.tagged<android.view.View>("playlist-row-PLAY-1") != null }
        assertEquals(listOf("PLAY-1", "PLAY-2"), host.items().map { it.source.name })
        // Select the first again.
        app.click("playlist-row-PLAY-1")
        app.until("switch back") { app.activity.source?.name == "PLAY-1" }
        // Edit the M3U playlist's name.
        val m3u = host.items().first { it.source.type == "m3u" }.source
        // "pending" is a marker value, because the callback reports success as null.
        var result: String? = "pending"
        host.save(m3u, m3u.copy(name = "Renamed")) { result = it }
        app.until("saved") { result != "pending" }
        assertNull(result)
        app.until("renamed connected") { app.activity.source?.name == "Renamed" }
        assertTrue(host.items().any { it.source.name == "Renamed" })
        // Delete the connected playlist: back to the sign-in page.
        app.activity.openSettings("PLAYLIST")
        // Deleting asks for confirmation first; approving it removes the connected playlist and
        // returns to the sign-in page.
        host.delete(app.activity.source!!)
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        app.until("sign-in") { app.activity.source == null }
        assertEquals("The selected playlist was removed. Choose another source.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("PLAY-1"), host.items().map { it.source.name })
        assertNotNull(app.tagged("playlist-page"))
    }
}
