package app.lordalix

import java.io.File

/** The player's side of the subtitle and audio sheet. */
class PlayerSubtitles(private val activity: MainActivity, private val playback: Playback) : SubtitleHost {
    override fun tracks(): List<SubtitleHost.Track> = emptyList()
    override fun textOff(): Boolean = true
    override fun turnOff() {}
    override fun attach(file: File, name: String, language: String) {}
    override fun manualSearch() {}
    override fun query() = OpenSubtitles.Query(playback.entry?.name.orEmpty())
    override fun streamUrl() = playback.entry?.url.orEmpty()
    override fun styleChanged() = PlaybackPrefs.applyStyle(playback.view.subtitleView, PlaybackPrefs(activity))
}
