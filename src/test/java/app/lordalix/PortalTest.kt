/*
 * Drives device linking against PortalStub, a local portal, with AppRun running the app. A test
 * first registers through the portal dialog and waits until the stub knows the device code; after
 * that the stub can hold a link request for that code. Pressing the dialog's neutral button makes
 * the app ask for it and show a confirmation, and the answer decides whether playlists sync into
 * sources and the vault. The last tests check DeviceCodes, PortalAddress and PortalSync.playlists
 * directly.
 */
package app.lordalix

import android.app.AlertDialog
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.PortalStub

/** Device code, portal registration, link approval, playlist sync, unlink. */
@RunWith(RobolectricTestRunner::class)
class PortalTest {
    private val app = AppRun()
    private val portal = PortalStub(0)

    /**
     * The app and the stub portal are both closed after each test.
     */
    @After fun close() { app.close(); portal.close() }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Opens the portal dialog from the sign-in page, enters [url] and presses [button]. */
    private fun portalDialog(url: String?, button: Int = AlertDialog.BUTTON_POSITIVE) {
        app.click("playlist-portal")
        // When url is null the field is left as it is, so the dialog can be reopened just to press
        // another button.
        url?.let { app.tagged<EditText>("portal-url", dialog().window!!.decorView)!!.setText(it) }
        dialog().getButton(button).performClick()
        app.until { true }
    }

    /** Registers, lets "Alice" ask to link with two playlists and answers with [button] of the confirmation. */
    private fun request(button: Int) {
        portalDialog(portal.url())
        // Registration must finish before requestLink, because the stub keys the request by the
        // registered device code.
        app.until("registration") { app.activity.portal == portal.url() && portal.registered(app.activity.code) }
        val url = app.provider.url()
        // Both playlists point at the app's stub provider, so the synced sources can actually
        // connect.
        portal.requestLink(app.activity.code, "Alice", listOf(
            PortalStub.Playlist("x1", "Portal Xtream", "xtream", url, "demo", "secret"),
            PortalStub.Playlist("m1", "Portal M3U", "m3u", "$url/playlist.m3u", "", "")))
        // Reopening the dialog with no URL and pressing neutral makes the app check the portal for
        // the pending request.
        portalDialog(null, AlertDialog.BUTTON_NEUTRAL)
        app.until("confirmation") { shadowOf(dialog()).title == "Confirm device linking" }
        assertEquals("Allow Alice to manage playlists on this device? Only approve your own account.", shadowOf(dialog()).message)
        dialog().getButton(button).performClick()
    }

    private fun refresh() {
        // Resets the toast history so that showedToast sees only what this refresh shows.
        ShadowToast.reset()
        app.activity.openSettings("PLAYLIST")
        app.click("playlist-refresh")
        app.until("refreshed") { ShadowToast.showedToast("Playlists refreshed.") }
    }

    @Test fun deviceIdShowsInSettingsBarAndStaysAfterRestart() {
        val code = app.activity.code
        // The code is passed as the assertion message, so a failure shows the code that was
        // rejected.
        assertTrue(code, DeviceCodes.isMac(code))
        app.activity.openSettings()
        assertEquals("ID:  " + SettingsPanel.macText(code), app.tagged<TextView>("settings-id")!!.text.toString())
        app.restart()
        assertEquals(code, app.activity.code)
        app.activity.openSettings()
        assertEquals("ID:  " + SettingsPanel.macText(code), app.tagged<TextView>("settings-id")!!.text.toString())
    }

    @Test fun connectRegistersOnceAndRefusesBlankOrChangedPortal() {
        portalDialog(" ")
        assertEquals("Enter your deployed portal URL first.", ShadowToast.getTextOfLatestToast())
        // A trailing slash is accepted, registration starts in the background, and the stored
        // portal ends up without the slash.
        portalDialog(portal.url() + "/")
        assertEquals("Device registration is in progress.", ShadowToast.getTextOfLatestToast())
        app.until("registration") { app.activity.portal == portal.url() }
        assertTrue(portal.registered(app.activity.code))
        // Once a portal is set, a different address is refused and the stored portal stays the
        // same.
        portalDialog("https://portal.example.org")
        assertEquals("Changing portal requires clearing app data; this creates a new device code.", ShadowToast.getTextOfLatestToast())
        assertEquals(portal.url(), app.activity.portal)
    }

    @Test fun approvedRequestSyncsPortalPlaylistsThatPlay() {
        request(AlertDialog.BUTTON_POSITIVE)
        app.until("synced") { app.activity.sources.size == 2 }
        assertTrue(ShadowToast.showedToast("Device linked. Syncing playlists…"))
        app.activity.openSettings("PLAYLIST")
        // Synced playlists are marked as coming from the portal, and the M3U one also shows its
        // type.
        assertEquals(listOf("Portal", "M3U · Portal"), app.activity.playlistHost.items().map { it.kind })
        assertTrue(app.texts(app.tagged("playlist-row-Portal M3U")!!).contains("M3U · Portal"))
        app.click("playlist-row-Portal Xtream")
        app.until("live screen") { app.tagged<ListView>("live-channels") != null }
        assertEquals("x1", app.activity.source!!.id)
        app.restart()
        // After the restart both synced sources are still there, in the order the portal sent
        // them.
        assertEquals(listOf("x1", "m1"), app.activity.sources.map { it.id })
    }

    @Test fun requestMadeMeanwhileIsAskedWhenTheAppStarts() {
        portalDialog(portal.url())
        app.until("registration") { app.activity.portal == portal.url() && portal.registered(app.activity.code) }
        // The request is made while the app is idle and nobody is asking; the app must ask for it
        // on its own after the restart.
        portal.requestLink(app.activity.code, "Alice", emptyList())
        app.restart()
        app.until("confirmation") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == "Confirm device linking" }
    }

    @Test fun rejectedRequestSyncsNothing() {
        request(AlertDialog.BUTTON_NEGATIVE)
        app.until("rejected") { ShadowToast.showedToast("Request rejected.") }
        assertTrue(app.activity.sources.isEmpty())
        assertFalse(portal.linked(app.activity.code))
        // A rejected request leaves no sources, no link on the portal, and no portalSources entry
        // in the vault.
        assertNull(app.activity.vault["portalSources"])
    }

    @Test fun unlinkRemovesSyncedPlaylistsAndEndsTheConnectedOne() {
        request(AlertDialog.BUTTON_POSITIVE)
        app.until("synced") { app.activity.sources.size == 2 }
        app.activity.connectSource(app.activity.sources[1])
        app.until("connected") { app.activity.source?.id == "m1" }
        // An unreachable portal keeps what was synced.
        app.activity.portal = PortalStub(0).let { down -> down.url().also { down.close() } }
        refresh()
        assertTrue(ShadowToast.showedToast("Connection failed. Check the settings and try again."))
        assertEquals(2, app.activity.sources.size)
        app.activity.portal = portal.url()
        // After unlinking, a refresh removes both synced sources, clears the vault entry and drops
        // the connected m1 source.
        portal.unlink(app.activity.code)
        refresh()
        assertTrue(ShadowToast.showedToast("Device unlinked. Synced playlist credentials removed."))
        assertTrue(ShadowToast.showedToast("The selected playlist was removed. Choose another source."))
        assertTrue(app.activity.sources.isEmpty())
        assertNull(app.activity.source)
        assertNull(app.activity.vault["portalSources"])
    }

    @Test fun deviceCodesNormalizeAndGenerate() {
        // Spaces, colons, dashes and dots are removed and letters are upper-cased. Ten hex digits
        // are too few, and G is not a hex digit.
        assertEquals("A1B2C3D4E5F6", DeviceCodes.normalize(" a1:b2-c3 d4.e5f6 "))
        assertNull(DeviceCodes.normalize("A1B2C3D4E5"))
        assertNull(DeviceCodes.normalize("G1B2C3D4E5F6"))
        val code = DeviceCodes.generate()
        // A generated code is already in normalized form, and two calls give different codes.
        assertEquals(code, DeviceCodes.normalize(code))
        assertTrue(code != DeviceCodes.generate())
    }

    @Test fun portalAddressTakesOnlyHttpsPortals() {
        // A missing scheme gets https, the trailing slash is dropped, and an upper-case scheme is
        // accepted with its port and path kept.
        assertEquals("https://portal.example.org", PortalAddress.normalize(" portal.example.org/ "))
        assertEquals("https://portal.example.org:8443/tv", PortalAddress.normalize("HTTPS://portal.example.org:8443/tv/"))
        // Empty input, plain http, user info, a query or a fragment all throw.
        for (bad in listOf("", "http://portal.example.org", "https://user@portal.example.org", "https://portal.example.org/?a=1", "https://portal.example.org/#x"))
            assertThrows(bad, IllegalArgumentException::class.java) { PortalAddress.normalize(bad) }
    }

    @Test fun deviceStatesGivePlaylistsOrKeepThem() {
        val linked = JSONObject("""{"state":"linked","playlists":[{"id":"m1","name":"M","type":"m3u","url":"https://h/l.m3u"}]}""")
        // linked gives its playlists as sources with their ids, unlinked gives an empty list, and
        // pending gives null.
        assertEquals(listOf(Source("M", "m3u", "https://h/l.m3u", id = "m1")), PortalSync.playlists(linked))
        assertEquals(emptyList<Source>(), PortalSync.playlists(JSONObject("""{"state":"unlinked"}""")))
        assertNull(PortalSync.playlists(JSONObject("""{"state":"pending","request":{"id":"r","account":"A"}}""")))
        // An unknown state fails the sync rather than dropping the playlists.
        assertThrows(java.io.IOException::class.java) { PortalSync.playlists(JSONObject("""{"state":"paused"}""")) }
    }
}
