/*
 * Builds a plain-text report of device playback support: it gathers the MIME types that
 * non-encoder codecs declare, checks a fixed list of formats against that set, then appends fixed
 * notes and the MP2 line from PlaybackRenderers.audioStatus().
 */
package app.lordalix

import android.media.MediaCodecList

object PlaybackCapabilities {
    fun summary(): String {
        // Any exception while querying codecs gives an empty set, so every format then reads "no
        // device decoder reported"; types are lowercased to match the lowercase MIME strings in
        // checks.
        val decoders = runCatching {
            MediaCodecList(MediaCodecList.ALL_CODECS)
                .codecInfos
                .filterNot { it.isEncoder }
                .flatMap { it.supportedTypes.toList() }
                .map { it.lowercase() }
                .toSet()
        }.getOrDefault(emptySet())

        val checks = listOf(
            "H.264 / AVC" to "video/avc",
            "H.265 / HEVC" to "video/hevc",
            "MPEG-2" to "video/mpeg2",
            "MPEG-4" to "video/mp4v-es",
            "MP3" to "audio/mpeg",
            "AAC" to "audio/mp4a-latm",
            "AC3 / Dolby Digital" to "audio/ac3"
        )

        return checks.joinToString("\n") { (label, mime) ->
            val decoder = if (decoders.contains(mime)) "device decoder available" else "no device decoder reported"
            "$label: $decoder"
        } + "\n\nContainer support and decoder support are separate. Resolution, profile, DRM and audio output also affect playback. 4K is not guaranteed.\n\nEmbedded DVB subtitles and SRT/VTT/SSA/ASS use Media3. Teletext is not decoded by this player; choose an installed external player that supports your stream.\n\n" +
            PlaybackRenderers.audioStatus()
    }
}
