/*
 * Turns an Xtream Source's server and credentials into XMLTV and short-EPG request URLs, and
 * reduces a short-EPG JSON response to the programme airing now and the one after it. Both URL
 * builders reject non-Xtream sources with IllegalArgumentException. Parsing keeps only entries
 * with usable timestamps and cleans each title and description through decode before the now/next
 * choice.
 */
package app.lordalix

import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

import kotlin.text.Charsets

import org.json.JSONObject

/** Builds Xtream EPG URLs and parses short-EPG responses. */
object EpgGuide {
    data class Program(
        val title: String,
        val description: String,
        val startEpochSeconds: Long,
        val endEpochSeconds: Long,
    )

    /**
     * Either field is null when no programme fits, including when the response had no listings.
     */
    data class Guide(val now: Program?, val next: Program?)

    /** XMLTV URL for an Xtream source, with the credentials as query parameters. */
    fun xmltvUrl(source: Source): String {
        require(source.type == "xtream")
        /**
         * URLEncoder form-encodes a space as "+", so it is rewritten to %20; a literal plus is
         * already %2B and stays distinct.
         */
        return "${source.server.trimEnd('/')}/xmltv.php?username=${xmltvEnc(source.username)}&password=${xmltvEnc(source.password)}"
    }

    private fun xmltvEnc(s: String) =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** Short-EPG URL for one stream of an Xtream source. */
    fun shortEpgUrl(source: Source, streamId: String, limit: Int = 2): String {
        require(source.type == "xtream") { "EPG requires an Xtream source" }
        require(streamId.isNotBlank()) { "A stream ID is required" }
        // Out-of-range limits fail here rather than being clamped.
        require(limit in 1..20) { "EPG limit must be between 1 and 20" }
        return "${source.server.trimEnd('/')}/player_api.php" +
            "?username=${shortEpgEnc(source.username)}&password=${shortEpgEnc(source.password)}" +
            "&action=get_short_epg&stream_id=${shortEpgEnc(streamId)}&limit=$limit"
    }

    private fun shortEpgEnc(s: String) =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    fun parse(response: JSONObject, nowEpochSeconds: Long): Guide {
        // A missing or non-array epg_listings yields an empty guide instead of an error.
        val listings = response.optJSONArray("epg_listings") ?: return Guide(null, null)
        val programmes = buildList {
            // Cap the number of listings read.
            for (i in 0 until minOf(listings.length(), 1_000)) {
                val item = listings.optJSONObject(i) ?: continue
                val start = item.optString("start_timestamp").toLongOrNull() ?: continue
                // stop_timestamp wins when numeric; end_timestamp is only a fallback, and entries
                // with neither are skipped.
                val end = item.optString("stop_timestamp").toLongOrNull()
                    ?: item.optString("end_timestamp").toLongOrNull()
                    ?: continue
                if (start < 0 || end <= start) continue      // drop impossible timestamps
                val title = decode(item.optString("title"), 256).ifBlank { "Untitled programme" }
                val description = decode(item.optString("description"), 2048)
                add(Program(title, description, start, end))
            }
        }
        // With overlaps, now takes the latest start, so at 100 the block [90,120) beats [50,150);
        // next needs a start strictly after now.
        return Guide(
            now = programmes
                .filter { it.startEpochSeconds <= nowEpochSeconds && nowEpochSeconds < it.endEpochSeconds }
                .maxByOrNull { it.startEpochSeconds },
            next = programmes
                .filter { it.startEpochSeconds > nowEpochSeconds }
                .minByOrNull { it.startEpochSeconds },
        )
    }

    /** Decodes Base64 UTF-8 text, falling back to the raw value; drops control characters except newline and tab. */
    private fun decode(value: String, max: Int): String {
        // Bounds the input before Base64 and UTF-8 work.
        val raw = value.take(max * 8)
        // REPORT makes bad bytes throw instead of becoming replacement characters, so any Base64
        // or UTF-8 failure keeps the raw text.
        val decoded = runCatching {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(Base64Compat.decode(raw)))
                .toString()
        }.getOrElse { raw }
        // Truncation to max happens after control characters are dropped.
        return buildString {
            decoded.forEach { c -> if (!c.isISOControl() || c == '\n' || c == '\t') append(c) }
        }.take(max)
    }
}
