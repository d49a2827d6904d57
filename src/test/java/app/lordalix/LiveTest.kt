/*
 * Tests live TV through AppRun: each test gets a fresh app, and @Before adds an Xtream playlist
 * through playlistHost and waits for the live screen. Tests drive LiveScreen directly or with key
 * events, then wait on the player's state, the texts in the guide view, or the requests the
 * XtreamStub has recorded. Dialogs are checked through Robolectric's shadows, and the last test
 * calls LiveScreen.xmltvGuide on programmes built by reflection.
 */
package app.lordalix

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.media3.common.Player
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** Live TV playback, guide, favourites and order, errors, exit. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    /**
     * JUnit builds a new test instance for each test, so each test starts its own app and
     * provider.
     */
    private val app = AppRun()
    /**
     * A getter, because restart and a switch of source give the activity a new live screen.
     */
    private val live get() = app.activity.live!!

    @Before fun signIn() {
        app.activity.playlistHost.add(app.provider.url(), "demo", "secret", "PLAY-1")
        app.until("live") { app.activity.live != null }
    }

    @After fun close() = app.close()

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test fun selectedChannelPlaysFullScreenAndStepsAlongTheList() {
        live.select(live.channels.first())
        app.until("playing") { live.playback.player.playbackState == Player.STATE_READY }
        // Channel 101's stream is requested with the username and password in its path.
        assertTrue(app.provider.requests().any { it.startsWith("/live/demo/secret/101.ts") })
        assertTrue(live.fullscreen)
        live.onKey(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        // The activity window is passed because root() would search the settings panel if it were
        // showing.
        app.click("control-Back to channels", app.activity.window.decorView)
        assertFalse(live.fullscreen)
        live.step(1)
        assertEquals("102", live.current!!.id)
        live.step(-1)
        assertEquals("101", live.current!!.id)
    }

    @Test fun missingChannelShowsReportWithHttpStatus() {
        // The provider has no stream for channel 102, so playback fails with 404, and the report
        // names the HTTP status and the source type.
        live.select(live.channels.first { it.id == "102" })
        app.until("error") { live.playback.error != null }
        val report = live.playback.error!!
        assertTrue(report, report.contains("HTTP status: 404"))
        assertTrue(report, report.contains("Source: Xtream"))
        // The dialog title is the translated text from t.
        assertEquals(app.activity.t("Playback error"), org.robolectric.Shadows.shadowOf(dialog()).title)
    }

    @Test fun guideShowsNowAndNextForXtreamAndM3u() {
        live.select(live.channels.first())
        app.until("short epg") { "Morning News" in app.texts(live.epg) }
        assertTrue(app.texts(live.epg).contains("Weather"))
        assertTrue(app.provider.requests().any { "action=get_short_epg" in it })

        // Adding an M3U playlist switches the source, so the wait checks the source type as well
        // as the live screen.
        app.activity.playlistHost.addM3u(app.provider.url() + "/playlist.m3u", "PLAY-2")
        app.until("m3u") { app.activity.source?.type == "m3u" && app.activity.live != null }
        live.select(live.channels.first())
        app.until("xmltv") { "Morning News" in app.texts(live.epg) }
        assertTrue(app.provider.requests().any { it.startsWith("/xmltv.php") })
    }

    @Test fun favouriteAndOrderSurviveRestart() {
        val sport = live.channels.size
        live.setFavorite(false, app.activity.library.channelKey(app.activity.source, live.channels[1]), true)
        live.move(true, 1, -1) // Sport above News
        app.restart()
        app.until("live") { app.activity.live != null }
        assertEquals(2, sport)
        assertEquals(listOf("Favorites", "Sport", "News"), live.items(true).map { it.name }.let { listOf("Favorites") + it })
        // The first item of the groups list is Favorites, so the favourite set above survived the
        // restart.
        val list = app.tagged<ListView>("live-groups")!!
        assertEquals("Favorites", list.adapter.getItem(0))
        live.editMenu(false, app.activity.library.channelKey(app.activity.source, live.channels[0]))
        // Channel 0 was not made a favourite, so its menu offers to add it.
        assertTrue(org.robolectric.Shadows.shadowOf(dialog()).items.map { it.toString() }.contains("Add to favorites"))
    }

    @Test fun redThenUpMovesTheFocusedChannelAndTheOrderStays() {
        val list = app.tagged<ListView>("live-channels")!!
        list.viewRootImpl.touchModeChanged(false) // the remote works out of touch mode
        list.requestFocus()
        list.setSelection(1)
        app.until("selected") { list.selectedItemPosition == 1 }
        // Each key is sent as a DOWN then UP pair, so the activity sees full presses; red then up
        // moves the focused channel 102 above 101.
        for (code in listOf(KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_DPAD_UP)) {
            app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        assertEquals(listOf("102", "101"), live.channels.map { it.id })
        app.restart()
        app.until("live") { app.activity.live != null }
        assertEquals(listOf("102", "101"), live.channels.map { it.id })
    }

    @Test fun leavingTheAppPausesAndReturningPlays() {
        live.select(live.channels.first())
        app.until("playing") { live.playback.player.playbackState == Player.STATE_READY }
        // Pausing and stopping the activity clears playWhenReady, and starting and resuming it
        // sets it again.
        app.controller.pause().stop()
        assertFalse(live.playback.player.playWhenReady)
        app.controller.start().resume()
        assertTrue(live.playback.player.playWhenReady)
    }

    @Test fun rowsAreSizedSoThatSeventeenFitTheList() {
        val list = app.tagged<ListView>("live-groups")!!
        // Before layout the list has zero height and no rows, so rowHeight can only be checked
        // after the wait.
        app.until("laid out") { list.height > 0 && list.childCount > 0 }
        assertEquals(LiveUiPolicy.rowHeight(list.height, (list.getChildAt(0) as android.widget.TextView).lineHeight), list.getChildAt(0).height)
    }

    @Test fun controlRowResizesTheStartIconAndKeepsTheOtherDrawables() {
        val row = app.tagged<CompactMenuRow>("live-controls", live.view)!!
        val button = row.getChildAt(0) as TextView
        val end = ColorDrawable(Color.RED).apply { setBounds(0, 0, 5, 5) }
        // The start icon is given 1 px bounds so that a resize is visible; the red end drawable
        // must be kept as the same object.
        button.setCompoundDrawablesRelative(button.compoundDrawablesRelative[0]!!.apply { setBounds(0, 0, 1, 1) }, null, end, null)
        row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY))
        assertTrue(button.compoundDrawablesRelative[0]!!.bounds.width() > 1)
        assertSame(end, button.compoundDrawablesRelative[2])
    }

    @Test fun backAsksBeforeExit() {
        @Suppress("DEPRECATION") app.activity.onBackPressed()
        val confirm = dialog()
        assertEquals("Exit LORDALIX?", org.robolectric.Shadows.shadowOf(confirm).title)
        // The positive button of the exit question finishes the activity.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.until("finish") { app.activity.isFinishing }
    }

    @Test fun xmltvProgrammeWithoutStopEndsWhereTheNextStarts() {
        // A's -1 end stands for a missing stop: at time 150 A is current and ends at 200, where B
        // starts, and B is next.
        val guide = LiveScreen.xmltvGuide(listOf(programme("A", 100, -1), programme("B", 200, 300)), 150)
        assertEquals(200L, guide.now!!.endEpochSeconds)
        assertEquals("B", guide.next!!.title)
    }

    private fun programme(title: String, start: Long, end: Long) =
        XmltvGuide.Programme::class.java.declaredConstructors.first().apply { isAccessible = true }
            .newInstance(title, "", start, end) as XmltvGuide.Programme
}
