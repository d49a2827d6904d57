/*
 * Checks the movies and series screens by driving the activity through AppRun and view tags.
 * Before each test the app signs in to the provider and waits for live TV. Each test then opens a
 * catalogue from the menu and reads the activity's vod and playback state, the provider's request
 * log and TrackStore. countdownAfterFirstEpisode, shared by two tests, plays the first episode
 * almost to its end so that the next-episode countdown opens. The last three tests call
 * EpisodeMeta, EpisodeLabels and TrailerSource directly, with no UI.
 */
package app.lordalix

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.Player
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The movies and series catalogue, details, VOD playback with resume, trailer, next episode, track probe. */
@RunWith(RobolectricTestRunner::class)
class VodTest {
    /**
     * JUnit builds a new instance per test, so each test runs its own app, which close shuts down.
     */
    private val app = AppRun()
    /**
     * Throws when no VOD screen is open, as after vod-back.
     */
    private val vod get() = app.activity.vod!!
    private val player get() = app.activity.playback!!.player
    private fun names() = vod.catalog.titles.map { it.name }
    private fun details() = vod.details!!.window!!.decorView
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    @Before fun signIn() {
        app.activity.playlistHost.add(app.provider.url(), "demo", "secret", "PLAY-1")
        app.until("live") { app.activity.live != null }
    }

    @After fun close() = app.close()

    private fun openVod(kind: String) {
        app.click("menu-$kind")
        app.until("catalogue") { vod.catalog.titles.isNotEmpty() }
    }

    @Test fun catalogueNarrowsByGroupAndSearchAndSortsByTitle() {
        openVod("Movies")
        // Before vod-sort the titles are not in title order; the same three come back sorted
        // further down.
        assertEquals(listOf("The Long Road", "Quiet Harbour", "Office Party"), names())
        assertEquals("Movies (3)", app.tagged<TextView>("vod-heading")!!.text.toString())
        // Posters load asynchronously; the wait ends when the first cell's image view has a
        // drawable.
        app.until("poster") { ((vod.catalog.grid.getChildAt(0) as? ViewGroup)?.getChildAt(0) as? ImageView)?.drawable != null }
        app.click("vod-group-selector")
        val picker = app.tagged<GroupPickerPanel>("vod-group-picker")!!
        assertEquals(2, picker.countFor("Drama"))
        // RecyclerView rows exist only after layout, so the test waits for a holder at position 2
        // before clicking it. That choice leaves only Office Party.
        app.until("rows") { picker.list.findViewHolderForAdapterPosition(2) != null }
        picker.list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(listOf("Office Party"), names())
        app.click("vod-group-selector")
        app.until("rows") { app.tagged<GroupPickerPanel>("vod-group-picker")!!.list.findViewHolderForAdapterPosition(0) != null }
        app.tagged<GroupPickerPanel>("vod-group-picker")!!.list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // A lowercase query matches The Long Road, so the search ignores case.
        app.type("vod-shared-search", "road")
        assertEquals(listOf("The Long Road"), names())
        // Clearing the search brings back all three titles before the sort is checked.
        app.type("vod-shared-search", "")
        app.click("vod-sort")
        assertEquals(listOf("Office Party", "Quiet Harbour", "The Long Road"), names())
        app.click("vod-series")
        app.until("series") { names() == listOf("Night Shift") }
        app.click("vod-back")
        assertNull(app.activity.vod)
        // An M3U source has no movies: Catalog's own message shows.
        app.activity.playlistHost.addM3u(app.provider.url() + "/playlist.m3u", "PLAY-2")
        app.until("m3u") { app.activity.source?.type == "m3u" && app.activity.live != null }
        app.click("menu-Movies")
        app.until("message") { app.tagged<TextView>("vod-message")!!.text.startsWith("This M3U source supplies Live TV.") }
    }

    @Test fun movieDetailsPlayContinueTrailerAndProbe() {
        openVod("Movies")
        vod.catalog.grid.performItemClick(null, 0, 0)
        app.until("details") { "A driver crosses the country." in app.texts(details()) }
        val subtitle = app.tagged<TextView>("detail-subtitle", details())!!.text.toString()
        // The subtitle line carries both the group and the rating.
        assertTrue(subtitle, "Drama" in subtitle && "★ 7.1" in subtitle)
        // The probe reads both audio languages and the subtitle of the stream.
        app.until("probe") { app.tagged<TextView>("detail-audio-count", details())!!.text == "2" }
        // Probed tracks are stored under the title's stream URL.
        val tracks = TrackStore(app.activity).get(vod.catalog.titles[0].url)!!
        assertEquals(listOf("English", "German"), tracks.audio.map { it.name })
        assertEquals(listOf("English"), tracks.subtitles.map { it.name })
        // The choices of the details' Audio and Subtitles buttons steer the title when it plays.
        app.click("detail-audio-button", details())
        // Items read as the name, two spaces, a dot and details; substringBefore keeps only the
        // name.
        assertEquals(listOf("English", "German"), shadowOf(dialog()).items.map { it.toString().substringBefore("  ·") })
        shadowOf(dialog()).clickOnItem(1)
        // Choosing German stores audio index 1 for the title's URL.
        assertEquals(1, TrackStore(app.activity).chosenAudio(vod.catalog.titles[0].url))
        app.click("detail-subtitles-button", details())
        // Item 0 turns subtitles off. At playback this shows as a text override with no track
        // indices.
        shadowOf(dialog()).clickOnItem(0)

        app.click("detail-trailer", details())
        assertTrue(ShadowDialog.getLatestDialog() is TrailerDialog)
        ShadowDialog.getLatestDialog().dismiss()

        app.click("detail-play", details())
        app.until("playing") { player.playbackState == Player.STATE_READY }
        assertTrue(app.provider.requests().any { it.startsWith("/movie/demo/secret/201.mkv") })
        app.until("subtitles off") { player.trackSelectionParameters.overrides.values.any { it.type == androidx.media3.common.C.TRACK_TYPE_TEXT && it.trackIndices.isEmpty() } }
        player.seekTo(1_500)
        vod.back()
        // Leaving after a seek to 1.5 s stores a resume point. The play button turns into
        // Continue, and playing again starts at or after 1,500 ms.
        assertEquals("▶  Continue", app.tagged<TextView>("detail-play", details())!!.text.toString())
        app.click("detail-play", details())
        app.until("resumed") { player.playbackState == Player.STATE_READY }
        assertTrue(player.currentPosition >= 1_500)
    }

    /** Plays the first episode of the series to its end, where the next episode's countdown shows. */
    private fun countdownAfterFirstEpisode(): android.view.View {
        openVod("Series")
        vod.open(vod.catalog.titles[0])
        app.until("episodes") { app.tagged<TextView>("detail-episode-heading", details()) != null }
        val texts = app.texts(details())
        // Seasons are listed, each episode shows its number and name, and the play button names
        // the first episode.
        assertTrue(texts.toString(), texts.containsAll(listOf("Season 1", "Season 2", "1. Night Shift - S01E01 - Pilot", "▶  Play S1 E1")))
        assertTrue(texts.toString(), "45m" in texts)
        app.click("detail-play", details())
        app.until("episode") { player.playbackState == Player.STATE_READY }
        assertTrue(app.provider.requests().any { it.startsWith("/series/demo/secret/3011.mkv") })
        // Seeking 200 ms before the end lets the episode finish, which opens the countdown.
        player.seekTo(player.duration - 200)
        app.until("countdown") { ShadowDialog.getLatestDialog() is NextEpisodeCountdown }
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    @Test fun seriesShowsSeasonsPlaysAnEpisodeAndCountsDownToTheNext() {
        val countdown = countdownAfterFirstEpisode()
        assertTrue("S1 E2  Night Shift - S01E02 - Overtime" in app.texts(countdown))
        app.click("next-play", countdown)
        app.until("next episode") { app.provider.requests().any { it.startsWith("/series/demo/secret/3012.mkv") } }
    }

    @Test fun cancelledCountdownReturnsToTheDetails() {
        app.click("next-cancel", countdownAfterFirstEpisode())
        assertTrue(vod.details!!.isShowing)
        // Cancelling stops playback and returns to the details, which are still showing.
        assertNull(app.activity.playback!!.entry)
    }

    @Test fun episodeMetaReadsSeasonObjectsAndArrays() {
        val episode = JSONObject("""{"id": 7, "info": {"duration_secs": 2700, "air_date": "2020-01-15"}}""")
        // Episodes may come as an object keyed by season or as an array of season arrays. Both
        // give one map keyed by episode id, and duration_secs 2700 reads 45m.
        val byObject = EpisodeMeta.parse(JSONObject().put("episodes", JSONObject().put("1", org.json.JSONArray().put(episode))))
        val byArray = EpisodeMeta.parse(JSONObject().put("episodes", org.json.JSONArray().put(org.json.JSONArray().put(episode))))
        assertEquals(EpisodeMeta("45m", "2020-01-15"), byObject["7"])
        assertEquals(byObject, byArray)
    }

    @Test fun episodeLabelsCountSeasonsWithoutNumbersAndFormatRunTimes() {
        val list = listOf(Entry("1", "A", "Season 2", channelNumber = "5"), Entry("2", "B", "Specials"), Entry("3", "C", "Specials"))
        // E5 comes from the channel number and S2 from the group name. C is the second entry of
        // Specials, a group with no number that counts as season 2, the second group in the list.
        assertEquals("S2 E5", EpisodeLabels.code(list[0], list))
        assertEquals("S2 E2", EpisodeLabels.code(list[2], list))
        // 01:52:13 drops its seconds, a bare 112 counts as minutes, zero gives an empty text, and
        // text that is not a time comes back unchanged.
        assertEquals(listOf("1h 52m", "1h 52m", "45m", "", "n/a"), listOf("01:52:13", "112", "00:45:10", "0", "n/a").map(EpisodeLabels::runtime))
    }

    @Test fun trailerSourceFindsYouTubeIdsInEachUrlForm() {
        val id = "dQw4w9WgXcQ"
        listOf(id, "https://www.youtube.com/watch?feature=x&v=$id", "https://m.youtube.com/watch?v=$id", "https://youtu.be/$id/",
            "https://youtube.com/embed/$id", "https://www.youtube.com/v/$id").forEach { assertEquals(it, id, TrailerSource.youtubeId(it)) }
        // A v value too short to be an id gives null.
        assertNull(TrailerSource.youtubeId("https://www.youtube.com/watch?v=short"))
        assertEquals(TrailerSource.Kind.Media("http://host/trailer.mp4"), TrailerSource.classify("http://host/trailer.mp4"))
        // A youtu.be short link is rewritten into the watch URL form.
        assertEquals("https://www.youtube.com/watch?v=$id", TrailerSource.externalUrl("https://youtu.be/$id"))
    }
}
