/*
 * Turns a Media3 Tracks object into plain-text reports on its audio tracks: whether each is
 * selected, how well the device supports it, and a readable format description. Both public
 * functions first build a Snapshot, which walks the audio groups, stops at MAX_TRACKS and reduces
 * each format to a Track using fixed lookup tables. The summary derives one status line and counts
 * per category from that snapshot. The details report repeats that summary and adds one block per
 * inspected track. The only shared state is the constant tables.
 */
package app.lordalix

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Tracks

object PlaybackAudioDiagnostics {
    fun summary(tracks: Tracks): String = summary(snapshot(tracks))

    /**
     * Track numbers are 1-based, and blank lines separate the summary from each track block.
     */
    fun details(tracks: Tracks): String {
        val snapshot = snapshot(tracks)
        val trackDetails = snapshot.tracks.mapIndexed { index, track ->
            "Track ${index + 1}: ${description(track)}\nSelected: ${if (track.selected) "Yes" else "No"} · Support: ${track.support.label}"
        }
        return (listOf(summary(snapshot)) + trackDetails).joinToString("\n\n")
    }

    private fun summary(snapshot: Snapshot): String {
        val tracks = snapshot.tracks
        val selected = tracks.filter(Track::selected)
        // Branch order sets priority: a selection holding one EXCEEDS and one UNKNOWN track
        // reports unknown status, and any TYPE, SUBTYPE or DRM track outranks both.
        val selectedStatus = when {
            tracks.isEmpty() -> "No audio tracks detected."
            selected.isEmpty() -> "No selected audio track."
            selected.any { it.support == Support.TYPE || it.support == Support.SUBTYPE || it.support == Support.DRM } -> "Selected audio includes unsupported tracks."
            selected.any { it.support == Support.UNKNOWN } -> "Selected audio capability status is unknown."
            selected.any { it.support == Support.EXCEEDS } -> "Selected audio exceeds advertised device capabilities."
            else -> "Selected audio is supported by advertised device capabilities."
        }

        return buildList {
            add(selectedStatus)
            val inspectedCount = tracks.size
            val selectedCount = selected.size
            // UNKNOWN tracks count toward the inspected total but fall into none of the three
            // support categories, so those categories can sum to less than the total.
            val supportedCount = tracks.count { it.support == Support.HANDLED }
            val exceedsCount = tracks.count { it.support == Support.EXCEEDS }
            val unsupportedCount = tracks.count { it.support == Support.TYPE || it.support == Support.SUBTYPE || it.support == Support.DRM }
            // The label reads "Inspected" after truncation because the count then excludes the
            // audio tracks that were skipped.
            add("${if (snapshot.truncated) "Inspected" else "Detected"}: $inspectedCount · Selected: $selectedCount · Supported: $supportedCount · Exceeds capabilities: $exceedsCount · Unsupported: $unsupportedCount")
            // At most three formats are listed; the note added further down covers any selected
            // tracks beyond that.
            selected.take(3).forEach { add("Selected format: ${description(it)}") }
            if (snapshot.truncated) add("More audio tracks omitted; these counts cover only the first $MAX_TRACKS.")
            if (selected.size > 3) add("Additional selected formats omitted.")
            add("Selection and support metadata do not confirm audible output.")
        }.joinToString("\n")
    }

    private fun description(track: Track): String {
        val mime = track.mime
        val codec = track.codec
        // A null value, meaning the snapshot rejected the raw number, prints as "Unknown".
        val channels = track.channels?.toString() ?: "Unknown"
        val sampleRate = track.sampleRate?.let { "$it Hz" } ?: "Unknown"
        return "MIME: $mime · Codec: $codec · Channels: $channels · Sample rate: $sampleRate"
    }

    // Collects at most MAX_TRACKS audio tracks; implausible channel counts and sample rates are dropped.
    private fun snapshot(tracks: Tracks): Snapshot {
        val result = mutableListOf<Track>()
        for (group in tracks.groups) {
            // Groups of every other type, such as video or text, are skipped and add nothing to
            // the counts.
            if (group.type != C.TRACK_TYPE_AUDIO) continue
            for (index in 0 until group.length) {
                // The check runs before each track is added. With exactly 16 audio tracks the
                // snapshot is not truncated, but a 17th track returns the first 16 with truncated
                // set.
                if (result.size == MAX_TRACKS) return Snapshot(result, truncated = true)
                val format = group.getTrackFormat(index)
                // Any support constant not listed here, including future ones, maps to UNKNOWN
                // instead of failing.
                val support = when (group.getTrackSupport(index)) {
                    C.FORMAT_HANDLED -> Support.HANDLED
                    C.FORMAT_EXCEEDS_CAPABILITIES -> Support.EXCEEDS
                    C.FORMAT_UNSUPPORTED_TYPE -> Support.TYPE
                    C.FORMAT_UNSUPPORTED_SUBTYPE -> Support.SUBTYPE
                    C.FORMAT_UNSUPPORTED_DRM -> Support.DRM
                    else -> Support.UNKNOWN
                }
                // Unset values such as Format.NO_VALUE fall outside these ranges and become null.
                result += Track(
                    selected = group.isTrackSelected(index),
                    support = support,
                    mime = format.mime(),
                    codec = format.codec(),
                    channels = format.channelCount.takeIf { it in 1..64 },
                    sampleRate = format.sampleRate.takeIf { it in 1..768_000 }
                )
            }
        }
        return Snapshot(result, truncated = false)
    }

    /**
     * Inputs longer than 128 characters are rejected before trimming or lookup.
     */
    private fun Format.mime(): String {
        val value = sampleMimeType ?: return "Not signaled"
        if (value.length > 128) return "Unrecognized"
        // Matching ignores case but returns the table's spelling, so "AUDIO/MPEG-L1" returns
        // "audio/mpeg-L1".
        return knownMimes[value.trim().lowercase()] ?: "Unrecognized"
    }

    private fun Format.codec(): String {
        val value = codecs ?: return "Not signaled"
        if (value.length > 256) return "Unrecognized"
        // Only the first four entries are read, and duplicate labels collapse:
        // "mp4a.66,mp4a.67,xyz" becomes "AAC, Unrecognized".
        return value.split(',').take(4).map { codecLabels[it.trim().lowercase()] ?: "Unrecognized" }.distinct()
            .joinToString(", ")
    }

    /**
     * When truncated is set, tracks holds exactly MAX_TRACKS entries.
     */
    private data class Snapshot(val tracks: List<Track>, val truncated: Boolean)

    private data class Track(
        val selected: Boolean,
        val support: Support,
        val mime: String,
        val codec: String,
        val channels: Int?,
        val sampleRate: Int?
    )

    /**
     * Each label appears next to the support status in the per-track lines of the details report.
     */
    private enum class Support(val label: String) {
        HANDLED("Supported by advertised capabilities"), EXCEEDS("Exceeds advertised capabilities"), TYPE("Unsupported audio type"), SUBTYPE("Unsupported audio subtype"), DRM("Unsupported DRM"), UNKNOWN("Unknown capability status")
    }

    private const val MAX_TRACKS = 16
    /**
     * Keys are lowercased so that lookups can ignore case, while values keep the listed spelling
     * for display.
     */
    private val knownMimes = listOf(
        "audio/mp4", "audio/mp4a-latm", "audio/x-matroska", "audio/webm",
        "audio/mpeg", "audio/mpeg-L1", "audio/mpeg-L2", "audio/mha1",
        "audio/mhm1", "audio/raw", "audio/g711-alaw", "audio/g711-mlaw",
        "audio/ac3", "audio/eac3", "audio/eac3-joc", "audio/ac4",
        "audio/true-hd", "audio/vnd.dts", "audio/vnd.dts.hd", "audio/vnd.dts.hd;profile=lbr",
        "audio/vnd.dts.uhd;profile=p2", "audio/vorbis", "audio/opus", "audio/amr",
        "audio/3gpp", "audio/amr-wb", "audio/flac", "audio/alac",
        "audio/gsm", "audio/ogg", "audio/wav", "audio/midi",
        "audio/iamf", "audio/x-exoplayer-midi"
    ).associateBy { it.lowercase() }

    /**
     * Keys must be lowercase because codec() lowercases each entry before looking it up.
     */
    private val codecLabels = mapOf(
        "mp4a.40.2" to "AAC-LC", "mp4a.40.5" to "HE-AAC", "mp4a.40.29" to "HE-AAC v2", "mp4a.40.42" to "xHE-AAC",
        "mp4a.66" to "AAC", "mp4a.67" to "AAC", "mp4a.68" to "AAC", "mp4a.69" to "MP3", "mp4a.6b" to "MP3",
        "ac-3" to "AC-3", "dac3" to "AC-3", "ec-3" to "E-AC-3", "dec3" to "E-AC-3", "ac-4" to "AC-4", "dac4" to "AC-4",
        "dtsc" to "DTS", "dtse" to "DTS Express", "dtsh" to "DTS-HD", "dtsl" to "DTS-HD", "dtsx" to "DTS:X", "dtsy" to "DTS:X",
        "opus" to "Opus", "vorbis" to "Vorbis", "flac" to "FLAC", "alac" to "ALAC", "mha1" to "MPEG-H",
        "mhm1" to "MPEG-H", "iamf" to "IAMF", "ipcm" to "PCM", "fpcm" to "PCM"
    )
}
