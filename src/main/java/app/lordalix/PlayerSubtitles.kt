package app.lordalix

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import java.io.File

/** The player's side of the subtitle and audio sheet: its tracks, attached files and the subtitle style. */
class PlayerSubtitles(private val activity: MainActivity, private val playback: Playback) : SubtitleHost {
    private val player get() = playback.player

    /** Each track of [type] in the player's current tracks, as its group and index. */
    private fun available(type: Int) = tracksOf(player.currentTracks, type)

    /** Selects one track, turning its type on again. */
    private fun select(group: Tracks.Group, index: Int) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(group.type, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index)).build()
    }

    /** The language's name, else the track's own label, else its number. */
    private fun label(format: Format, number: Int) =
        TrackLanguages.name(format.language).ifBlank { format.label.orEmpty() }.ifBlank { "Track $number" }

    override fun tracks(): List<SubtitleHost.Track> = available(C.TRACK_TYPE_TEXT).mapIndexed { n, (group, i) ->
        val format = group.getTrackFormat(i)
        SubtitleHost.Track(label(format, n + 1), format.language.orEmpty(), group.isTrackSelected(i),
            playback.subtitles.any { it.label != null && it.label == format.label }) { select(group, i) }
    }

    /** Audio tracks of the same label and channel layout are one choice; it is selected when any of them is. */
    override fun audioTracks(): List<SubtitleHost.Track> {
        val tracks = available(C.TRACK_TYPE_AUDIO)
        val items = tracks.mapIndexed { n, (group, i) ->
            val format = group.getTrackFormat(i)
            Triple(label(format, n + 1), TrackLanguages.channels(format.channelCount).orEmpty(), { select(group, i) })
        }
        return AudioTrackListGrouping(items).fold(emptyList<Int>()) { members, item -> members + items.indexOf(item) }.values.map { members ->
            val chosen = members.firstOrNull { tracks[it].let { (group, i) -> group.isTrackSelected(i) } }
            val (group, i) = tracks[members[0]]
            SubtitleHost.Track(items[members[0]].first, group.getTrackFormat(i).language.orEmpty(), chosen != null, false,
                items[members[0]].second, items[chosen ?: members[0]].third)
        }
    }

    override fun textOff(): Boolean = C.TRACK_TYPE_TEXT in player.trackSelectionParameters.disabledTrackTypes ||
        player.currentTracks.groups.none { it.type == C.TRACK_TYPE_TEXT && it.isSelected }

    override fun turnOff() {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
    }

    /**
     * Adds the file to the playing item, prepares it again at the same position and selects the file's
     * track; the audio track in the same place is selected again, as the new item's track groups are new.
     */
    override fun attach(file: File, name: String, language: String) {
        val config = SubtitleSupport.configuration(Uri.fromFile(file).toString(), name, language, trustedLocalFile = true)
        val audio = available(C.TRACK_TYPE_AUDIO).indexOfFirst { (group, i) -> group.isTrackSelected(i) }
        playback.subtitles = playback.subtitles.filterNot { it.uri == config.uri } + config
        player.addListener(object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) {
                val (group, i) = available(C.TRACK_TYPE_TEXT).firstOrNull { (g, i) -> g.getTrackFormat(i).label == config.label } ?: return
                player.removeListener(this)
                select(group, i)
                available(C.TRACK_TYPE_AUDIO).getOrNull(audio)?.let { (g, i) -> select(g, i) }
            }
        })
        playback.restart()
    }

    /** The sheet offers no manual search; its search always uses [query]. */
    override fun manualSearch() {}

    /** The playing title without provider tags, and the year its name carries, e.g. "Film (2021)". */
    override fun query(): OpenSubtitles.Query {
        val name = playback.entry?.name.orEmpty()
        return OpenSubtitles.Query(VodTitles.display(name), YEAR.find(name)?.groupValues?.get(1)?.toInt())
    }

    override fun streamUrl() = playback.entry?.url.orEmpty()
    override fun styleChanged() = PlaybackPrefs.applyStyle(playback.view.subtitleView, PlaybackPrefs(activity))

    companion object {
        /** Each track of [type] in [tracks], as its group and index, in order. */
        fun tracksOf(tracks: Tracks, type: Int) = tracks.groups.filter { it.type == type }
            .flatMap { group -> (0 until group.length).map { group to it } }

        private val YEAR = Regex("[(\\[]((?:19|20)\\d{2})[)\\]]")

        /**
         * Track preferences for a new title: text on, in the preferred subtitle languages when subtitles
         * are on by default; the preferred audio language for VOD; Dolby tracks first when preferred.
         */
        fun preferences(current: TrackSelectionParameters, prefs: PlaybackPrefs, live: Boolean): TrackSelectionParameters =
            current.buildUpon().clearOverrides().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setPreferredTextLanguages(*(if (prefs.subtitlesOnByDefault) prefs.subtitlePriority() else emptyList()).toTypedArray())
                .setPreferredAudioLanguage(prefs.vodAudio.takeIf { !live && it != "original" })
                .setPreferredAudioMimeTypes(*(if (prefs.preferDolby) PlaybackPrefs.DOLBY_MIME_TYPES else emptyArray()))
                .build()
    }
}
