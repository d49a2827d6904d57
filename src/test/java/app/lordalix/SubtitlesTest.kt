/*
 * Drives the subtitle and audio features through AppRun and checks what the player ends up
 * selecting and showing. Most UI tests call signIn first, then optionally startServices and
 * saveKeys, then playMovie and sheet. That order matters because playback is read from the live
 * screen that sign-in opens. Local OpenSubtitles and Anthropic servers hold fixed files and keys,
 * and close shuts them and the app after every test. The parser and client tests at the end need
 * no app: they hand SubtitleTranslator and OpenSubtitles.Client lambdas that answer in place of
 * HTTP.
 */
package app.lordalix

import android.app.AlertDialog
import android.graphics.Typeface
import android.media.MediaFormat
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast
import stubs.AnthropicStub
import stubs.OpenSubtitlesStub
import java.io.File
import java.io.IOException
import java.util.Collections

/** The in-player subtitle and audio sheet, online and AI subtitles, the SUBTITLES page; their rules. */
@RunWith(RobolectricTestRunner::class)
class SubtitlesTest {
    /**
     * Lazy, so the parser and client tests, which never touch app, build no activity. close asks
     * isInitialized so that it does not start an app only to close it.
     */
    private val started = lazy { AppRun() }
    private val app by started
    /**
     * Filled by startServices; each server is closed in close before the app.
     */
    private val servers = mutableListOf<AutoCloseable>()
    /**
     * live!! throws until signIn has opened live TV, so every helper that reaches the player needs
     * signIn first.
     */
    private val playback get() = app.activity.live!!.playback
    private val player get() = playback.player

    @After fun close() {
        servers.forEach { it.close() }
        if (started.isInitialized()) app.close()
        // MediaCodecUtil keeps its decoder list in a static cache that outlives the test. Clearing
        // it stops a later test that registered no codec from still seeing the aac codec added by
        // playMovie.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    private fun signIn() {
        app.activity.playlistHost.add(app.provider.url(), "demo", "secret", "PLAY-1")
        app.until("live") { app.activity.live != null }
    }

    /**
     * Cue i runs from 5·i s to 5·i + 4.9 s, so srt("A", "B") times A at 00:00:00,000 to
     * 00:00:04,900 and B at 00:00:05,000 to 00:00:09,900. The one-digit seconds field fits only
     * two lines, which is all that file passes.
     */
    private fun srt(vararg lines: String) = lines.mapIndexed { i, line -> "${i + 1}\n00:00:0${i * 5},000 --> 00:00:0${i * 5 + 4},900\n$line\n" }.joinToString("\n")

    /** The real API hosts on port 443, as the hosts file of the build points them here. */
    private fun startServices() {
        // Every file has the same title and year and its own line followed by Home.; its download
        // count is set after construction.
        val file = { lang: String, release: String, id: Long, downloads: Int, text: String ->
            OpenSubtitlesStub.Subtitle("The Long Road", 2021, lang, release, id, "", srt(text, "Home.")).also { it.downloads = downloads }
        }
        // English has two releases with 50 and 10 downloads, German has one, and French has one
        // for another film. The key and login match what saveKeys and the account test type.
        servers += OpenSubtitlesStub(443, "os-key", "viewer", "pw", listOf(
            file("en", "The.Long.Road.2021.WEB", 1001, 50, "We left at dawn."), file("en", "The.Long.Road.2021.HDTV", 1003, 10, "We left."),
            file("de", "The.Long.Road.2021.German", 1002, 20, "Wir fuhren los."), file("fr", "Other.Film", 1004, 5, "Non.")))
        // Accepts only ai-key, the key the AI translation test saves.
        servers += AnthropicStub(443, "ai-key")
    }

    /** Settings › SUBTITLES. */
    private fun openPage() {
        app.activity.openSettings("SUBTITLES")
        app.until { true }
    }

    /** Taps the page's row titled [title]. */
    private fun row(title: String) {
        (app.all(app.root()).first { (it as? TextView)?.text == title }.parent.parent as View).performClick()
        app.until { true }
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun pickItem(index: Int) { shadowOf(dialog()).clickOnItem(index); app.until { true } }

    /** The account dialog from the page's last row, filled in. */
    private fun account(vararg fields: Pair<String, String>): AlertDialog {
        row("OpenSubtitles & AI translation")
        val dialog = dialog()
        // Fields are found by hint, so a hint the dialog lacks makes first throw rather than skip
        // the field.
        fields.forEach { (hint, value) -> app.all(dialog.window!!.decorView).first { (it as? EditText)?.hint == hint }.let { (it as EditText).setText(value) } }
        return dialog
    }

    private fun saveKeys(ai: String = "") {
        openPage()
        // The OpenSubtitles key is always os-key and the AI key defaults to empty. The toast
        // checked below confirms the save before the settings window is dismissed.
        account("API key" to "os-key", "Claude API key for AI translation (optional)" to ai).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.until { true }
        assertEquals("Subtitle settings saved.", ShadowToast.getTextOfLatestToast())
        app.activity.settingsWindow!!.dismiss()
    }

    /** Plays movie 201 (eng + ger AAC audio, one English SRT track) with an AAC decoder that gives silence. */
    private fun playMovie() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_AAC) }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build())
        // The decoder drains each input buffer by moving its position to the limit and emits 2048
        // zero bytes, so both AAC audio tracks decode to silence.
        ShadowMediaCodec.addDecoder("aac", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> input.position(input.limit()); output.put(ByteArray(2048)) })
        // Cleared after registering so that media3 queries the codec list again and finds aac.
        MediaCodecUtil.clearDecoderInfoCache()
        // The URL is the provider's movie path for id 201 under the signed-in credentials.
        playback.play(Entry("201", "The Long Road (2021)", "Drama", app.provider.url() + "/movie/demo/secret/201.mkv"), live = false)
        app.until("ready") { player.playbackState == Player.STATE_READY }
        // Pausing at the start keeps the position inside the first cue, 0 to 4.9 s, which the
        // shown checks wait for.
        player.pause()
    }

    /** Opens the sheet with the player's control [label] and returns its window. */
    private fun sheet(label: String = "Subtitles"): View {
        app.click("control-$label", app.activity.window.decorView)
        // The cast fails if the latest dialog is not a SubtitleSheet, for example when no control
        // with that tag opened one.
        return (ShadowDialog.getLatestDialog() as SubtitleSheet).window!!.decorView
    }

    /**
     * Takes the first format of each selected group of that type; an empty list means the type is
     * off.
     */
    private fun selected(type: Int) = player.currentTracks.groups.filter { it.type == type && it.isSelected }.map { it.getTrackFormat(0) }
    private fun shown() = player.currentCues.cues.joinToString { it.text.toString() }
    /**
     * Reads a private SubtitleView field by reflection, so it depends on media3 keeping the names
     * defaultTextSize and style.
     */
    private fun <T> field(view: SubtitleView, name: String) = SubtitleView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(view) as T

    @Test fun sheetListsEmbeddedTracksSwitchesAudioAndTurnsTextOff() {
        signIn()
        playMovie()
        var sheet = sheet()
        // Without a saved OpenSubtitles key the sheet shows this notice in place of online
        // results.
        assertTrue(app.texts(sheet).contains("Online subtitles need an OpenSubtitles API key."))
        assertEquals(listOf("English", "Built-in", "✓"), app.texts(app.tagged("row-track-0", sheet)!!))
        assertEquals(listOf("English", "Mono", "✓"), app.texts(app.tagged("audio-selected", sheet)!!))
        assertEquals(listOf("German", "Mono"), app.texts(app.tagged("audio-1", sheet)!!))
        app.click("audio-1", sheet)
        app.until("german audio") { selected(C.TRACK_TYPE_AUDIO).map { it.language } == listOf("de") }
        app.click("row-off", sheet)
        app.until("text off") { selected(C.TRACK_TYPE_TEXT).isEmpty() }
        // The Audio control opens the same sheet, which now marks Off as chosen.
        sheet = sheet("Audio")
        assertEquals(listOf("Off", "✓"), app.texts(app.tagged("row-off", sheet)!!))
        app.click("row-track-0", sheet)
        app.until("text on") { selected(C.TRACK_TYPE_TEXT).map { it.language } == listOf("en") }
    }

    @Test fun onlineResultsGroupByLanguageAndADownloadAttachesAndShows() {
        signIn()
        startServices()
        saveKeys()
        playMovie()
        val sheet = sheet()
        // German audio is chosen first so the test can check that attaching an online subtitle
        // keeps it.
        app.click("audio-1", sheet)
        app.until("german audio") { selected(C.TRACK_TYPE_AUDIO).map { it.language } == listOf("de") }
        app.until("results") { app.tagged<View>("lang-de", sheet) != null }
        // Language groups keep the order English, German, French even while German audio plays.
        // English reads Main and 2 for its two releases.
        assertEquals(listOf("lang-en", "lang-de", "lang-fr"), app.all(sheet).mapNotNull { it.tag as? String }.filter { it.matches(Regex("lang-[a-z]+")) })
        assertEquals(listOf("English", "Main", "2"), app.texts(app.tagged("lang-en", sheet)!!))
        app.click("lang-en", sheet)
        // The WEB release, with 50 downloads against HDTV's 10, is listed first.
        assertEquals("The.Long.Road.2021.WEB", app.texts(app.tagged("rel-0", sheet)!!)[0])
        app.click("rel-0", sheet)
        app.until("attached") { selected(C.TRACK_TYPE_TEXT).singleOrNull()?.label == "The.Long.Road.2021.WEB" }
        assertEquals("Subtitles: English", ShadowToast.getTextOfLatestToast())
        app.until("shown") { shown() == "We left at dawn." }
        app.until("german audio kept") { selected(C.TRACK_TYPE_AUDIO).map { it.language } == listOf("de") }
    }

    @Test fun aiTranslateAttachesTheStandInsTranslation() {
        signIn()
        startServices()
        saveKeys(ai = "ai-key")
        playMovie()
        val sheet = sheet()
        (app.activity.interaction as SubtitleSheet).run { dismiss(); show() }
        app.until("results") { app.tagged<View>("lang-en", sheet) != null }
        app.click("lang-en", sheet)
        app.click("row-ai-lang", sheet)
        // The picker lists TARGETS in its key order, so the index of de among the keys is the
        // German item.
        pickItem(SubtitleTranslator.TARGETS.keys.indexOf("de"))
        app.until("translated") { selected(C.TRACK_TYPE_TEXT).singleOrNull()?.language == "de" }
        assertEquals("Subtitles: German (AI translated)", ShadowToast.getTextOfLatestToast())
        // The translation of file 1001, the English WEB release, is cached under its file id and
        // target language.
        val file = File(app.activity.cacheDir, "subtitles/os-1001-ai-de.srt")
        // The AI server answers by prefixing each line with [German], so both cues of the file
        // come back translated.
        assertEquals(listOf("[German] We left at dawn.", "[German] Home."), SubtitleTranslator.parseSrt(file.readText()).map { it.text })
        app.until("shown") { shown() == "[German] We left at dawn." }
    }

    @Test fun styleStepsChangePreviewAndPlayerSubtitles() {
        signIn()
        val sheet = sheet()
        val preview = app.tagged<TextView>("style-preview", sheet)!!
        val size = preview.textSize
        val view = playback.view.subtitleView!!
        app.click("style-size-plus", sheet)
        val sp = PlaybackPrefs(app.activity).styleSize
        assertTrue(preview.textSize > size)
        // The player's subtitle view takes the saved size in sp, converted to pixels with the
        // activity's display metrics.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), app.activity.resources.displayMetrics), field<Float>(view, "defaultTextSize"))
        app.click("style-bold", sheet)
        assertEquals(Typeface.BOLD, preview.typeface.style)
        assertEquals(Typeface.DEFAULT_BOLD, field<CaptionStyleCompat>(view, "style").typeface)
        app.click("style-background", sheet)
        // Turning the background on gives the preview a background and the player's caption style
        // a non-zero background colour.
        assertTrue(preview.background != null && field<CaptionStyleCompat>(view, "style").backgroundColor != 0)
    }

    @Test fun subtitlesPageSavesEachPreferenceAndTheyApplyAtStart() {
        signIn()
        startServices()
        openPage()
        val prefs = PlaybackPrefs(app.activity)
        row("VOD audio")
        pickItem(PlaybackSettingsPage.audioChoices().indexOf("de"))
        // The Dolby, automatic next episode and subtitles-on-by-default rows are each tapped once,
        // and all read false afterwards.
        row("Dolby")
        row("VOD subtitles")
        // The VOD subtitles list has one item ahead of the languages, hence the offset of 1.
        pickItem(1 + OpenSubtitles.LANGUAGES.keys.indexOf("ku"))
        row("Play next episode automatically")
        row("Subtitles on by default")
        row("Subtitle size")
        // Item 7 is 24 sp, as the assertion below reads back.
        pickItem(7)
        row("Subtitle languages")
        // English is already chosen, so picking Swedish and confirming with the positive button
        // gives en and sv.
        pickItem(OpenSubtitles.LANGUAGES.keys.indexOf("sv"))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.until { true }
        assertEquals(listOf("de", false, "ku", false, false, 24, listOf("en", "sv")),
            listOf(prefs.vodAudio, prefs.preferDolby, prefs.vodSubtitle, prefs.autoNextEpisode, prefs.subtitlesOnByDefault, prefs.styleSize, prefs.subtitleLanguages))
        assertTrue(app.texts(app.root()).containsAll(listOf("German", "Kurdish", "24 sp")))
        account("API key" to "os-key", "Username (optional)" to "viewer", "Password (optional)" to "pw")
            .getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // The neutral button signs in with the typed login; the server reports 20 allowed
        // downloads, which the toast shows.
        app.until("signed in") { ShadowToast.getTextOfLatestToast() == "Signed in · 20 downloads per day" }
        val account = SubtitleAccount(app.activity)
        assertEquals(listOf("os-key", "viewer", true), listOf(account.apiKey, account.username, account.hasLogin))
        app.activity.settingsWindow!!.dismiss()
        playMovie()
        // On the next playback the saved VOD audio, German, is selected, and with subtitles off by
        // default no text track is selected.
        assertEquals(listOf("de"), selected(C.TRACK_TYPE_AUDIO).map { it.language })
        assertTrue(selected(C.TRACK_TYPE_TEXT).isEmpty())
    }

    @Test fun srtParsesBomCrlfAndUnnumberedCuesAndWritesThemRenumbered() {
        // The input mixes a byte-order mark, CRLF endings, a whitespace-only separator, an
        // unnumbered cue, an explicit number 7 and trailing text with no timing.
        val cues = SubtitleTranslator.parseSrt("\uFEFF1\r\n00:00:01,000 --> 00:00:02,000\r\nHello\r\nthere\r\n \r\n" +
            "00:00:03,000 --> 00:00:04,000\nNo number\n\n\n7\n00:00:05,000 --> 00:00:06,000\n<i>Last</i>\n\nnot a cue\n")
        // The unnumbered cue takes its position, 2, the cue numbered 7 keeps 7, and the text
        // without a timing is dropped.
        assertEquals(listOf(SubtitleTranslator.Cue("1", "00:00:01,000 --> 00:00:02,000", "Hello\nthere"),
            SubtitleTranslator.Cue("2", "00:00:03,000 --> 00:00:04,000", "No number"),
            SubtitleTranslator.Cue("7", "00:00:05,000 --> 00:00:06,000", "<i>Last</i>")), cues)
        // Writing renumbers from 1, so 7 becomes 3, and uses LF endings with a blank line after
        // each cue.
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nHello\nthere\n\n2\n00:00:03,000 --> 00:00:04,000\nNo number\n\n" +
            "3\n00:00:05,000 --> 00:00:06,000\n<i>Last</i>\n\n", SubtitleTranslator.writeSrt(cues))
    }

    /** A Messages-API reply with [lines] as the text's JSON array. */
    private fun reply(lines: List<String>) = OpenSubtitles.Response(200, JSONObject().put("content",
        JSONArray().put(JSONObject().put("type", "text").put("text", "Here:\n" + JSONArray(lines)))).toString())

    @Test fun translateSendsBatchesOf60KeepsTimingsAndFailedBatchesAndReportsErrors() {
        // Each timing ends in a distinct millisecond count, cue 130 at 00:00:01,130, so kept
        // timings can be matched one for one.
        val cues = (1..130).map { SubtitleTranslator.Cue("$it", "00:00:00,000 --> 00:00:01,%03d".format(it), "line $it") }
        val sizes = Collections.synchronizedList(mutableListOf<Int>())
        val outcome = SubtitleTranslator.translate(SubtitleTranslator.writeSrt(cues), "de", "Film", { body ->
            val content = JSONObject(body).getJSONArray("messages").getJSONObject(0).getString("content")
            // The request content is the title line followed by a JSON array of the batch's lines;
            // the answer prefixes each line with de.
            val lines = JSONArray(content.removePrefix("Title: Film\n")).let { a -> (0 until a.length()).map { "de " + a.getString(it) } }
            sizes += lines.size
            // The batch starting at line 61 comes back one line short, every time.
            reply(if (lines[0] == "de line 61") lines.drop(1) else lines)
        }, parallel = 1)
        // 130 cues make batches of 60, 60 and 10. The second batch fails every time and is tried
        // three times, which gives five calls.
        assertEquals(listOf(60, 60, 60, 60, 10), sizes)
        // Only the first and third batches count as translated: 60 + 10 = 70 of 130.
        assertEquals(70 to 130, outcome.translated to outcome.total)
        val out = SubtitleTranslator.parseSrt(outcome.srt)
        assertEquals(cues.map { it.timing }, out.map { it.timing })
        assertEquals(listOf("de line 1", "line 61", "de line 130"), listOf(out[0].text, out[60].text, out[129].text))

        val one = SubtitleTranslator.writeSrt(cues.take(2))
        var calls = 0
        val rejected = assertThrows(OpenSubtitles.ApiException::class.java) {
            SubtitleTranslator.translate(one, "de", "", { calls++; OpenSubtitles.Response(401, "{}") })
        }
        // A 401 rejects the key after a single call, with no retry.
        assertEquals("The AI translation key was rejected. Check it under Subtitles → Account." to 1, rejected.message to calls)
        calls = 0
        val offline = assertThrows(OpenSubtitles.ApiException::class.java) {
            SubtitleTranslator.translate(one, "de", "", { calls++; throw IOException("down") })
        }
        // An IOException is retried, three calls in all, and then reported as a general failure.
        assertEquals("AI translation failed." to 3, offline.message to calls)
        // Text with no cue is rejected with this message.
        assertEquals("The subtitle file has no readable lines.",
            assertThrows(OpenSubtitles.ApiException::class.java) { SubtitleTranslator.translate("hello", "de", "", { reply(listOf()) }) }.message)
    }

    @Test fun openSubtitlesClientReadsPagesFilesSessionHostAndErrors() {
        val urls = mutableListOf<String>()
        fun result(language: String, release: String, vararg ids: Int) = JSONObject().put("attributes", JSONObject()
            .put("language", language).put("release", release).put("download_count", 7).put("moviehash_match", true)
            .put("files", JSONArray(ids.map { JSONObject().put("file_id", it).put("file_name", "f$it.srt") })))
        // The lambda answers in place of HTTP. It records each URL, checks the Api-Key header on
        // every request, and replies by URL and Authorization header.
        val client = OpenSubtitles.Client("k") { _, url, headers, _ ->
            urls += url
            assertEquals("k", headers["Api-Key"])
            when {
                url.endsWith("/login") -> OpenSubtitles.Response(200, """{"token":"t1","base_url":"vip-api.opensubtitles.com","user":{"allowed_downloads":100}}""")
                "page=1" in url -> OpenSubtitles.Response(200, JSONObject().put("total_pages", 2).put("data", JSONArray().put(result("en", "", 1, 2))).toString())
                "page=2" in url -> OpenSubtitles.Response(200, JSONObject().put("total_pages", 2).put("data", JSONArray().put(result("de", "R", 2, 3))).toString())
                headers["Authorization"] == "Bearer t1" -> OpenSubtitles.Response(406, """{"message":"Quota used"}""")
                else -> OpenSubtitles.Response(401, """{"errors":["Invalid key"]}""")
            }
        }
        val session = client.login("u", "p")
        // The login reply supplies the token, the host that later requests go to, and the allowed
        // downloads.
        assertEquals(OpenSubtitles.Session("t1", "vip-api.opensubtitles.com", 100), session)
        // Two pages are fetched because the first reports total_pages 2.
        val results = client.searchAll(OpenSubtitles.Query("The Long Road", 2021, "ABC", listOf("ku", "de")), session, 4)
        // File 2 appears on both pages and is kept once, from page 1. An empty release falls back
        // to the file name, so files 1 and 2 read f1.srt and f2.srt, while file 3 keeps R.
        assertEquals(listOf(1L to "f1.srt", 2L to "f2.srt", 3L to "R"), results.map { it.fileId to it.release })
        assertTrue(results[0].hashMatch && results[2].language == "de")
        // The search goes to the session's host with parameters in alphabetical order, languages
        // sorted and comma-joined, and hash and query lowercased.
        assertEquals("https://vip-api.opensubtitles.com/api/v1/subtitles?languages=de%2Cku&moviehash=abc&page=1&query=the+long+road&year=2021", urls[1])
        // One login and two search pages; no third page is requested.
        assertEquals(3, urls.size)
        // With a session the download carries Bearer t1, and the 406 reply's message becomes the
        // exception text. Without a session the first entry of errors does.
        assertEquals("Quota used", assertThrows(OpenSubtitles.ApiException::class.java) { client.download(1, session) }.message)
        assertEquals("Invalid key", assertThrows(OpenSubtitles.ApiException::class.java) { client.download(1, null) }.message)
        // cleanSubtitle drops the byte-order mark, turns CRLF into LF and removes the cue
        // advertising OpenSubtitles, which leaves one cue.
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nHi\n", OpenSubtitles.cleanSubtitle(
            "\uFEFF1\r\n00:00:01,000 --> 00:00:02,000\r\nHi\r\n\r\n2\r\n00:00:03,000 --> 00:00:04,000\r\nAds by OpenSubtitles.com\r\n"))
    }
}
