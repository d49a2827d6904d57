/*
 * Classifies URLs for playback. isHttpUrl accepts http or https with a host, no user info and a
 * valid or absent port. isStreamUrl also accepts rtmp under the same rules. isDirectMedia and
 * mimeType look only at the last extension of the path.
 */
package app.lordalix

import java.net.URI

/** Recognizes stream URLs and maps media file extensions to MIME types. */
object StreamFormats {
    /**
     * A URI that cannot be parsed gives false instead of throwing.
     */
    fun isHttpUrl(url: String): Boolean = runCatching {
        val uri = URI(url)
        val scheme = uri.scheme?.lowercase()
        val host = uri.host
        val port = uri.port
        (scheme == "http" || scheme == "https") &&
            !host.isNullOrBlank() &&
            uri.rawUserInfo == null &&
            (port == -1 || port in 1..65535)
    }.getOrDefault(false)

    fun isStreamUrl(url: String): Boolean = isHttpUrl(url) || runCatching {
        val uri = URI(url)
        val scheme = uri.scheme?.lowercase()
        val host = uri.host
        val port = uri.port
        scheme == "rtmp" && !host.isNullOrBlank() &&
            uri.rawUserInfo == null &&
            (port == -1 || port in 1..65535)
    }.getOrDefault(false)

    /** True for RTMP URLs and for paths with a known media extension other than an HLS playlist. */
    fun isDirectMedia(url: String): Boolean =
        runCatching { URI(url).scheme.equals("rtmp", true) }.getOrDefault(false) ||
        mimeType(url)?.let { it != "application/x-mpegURL" } == true

    fun mimeType(url: String): String? {
        // Only the path is used, so a query or fragment never affects the result, and an
        // unparsable URL gives an empty path and then null.
        val path = runCatching { URI(url).path }.getOrNull().orEmpty().lowercase()
        return when (path.substringAfterLast('.')) {
            "m3u8" -> "application/x-mpegURL"
            "ts", "mpegts" -> "video/mp2t"
            "mp4", "m4v" -> "video/mp4"
            "mkv", "webm" -> "video/x-matroska"
            "avi" -> "video/x-msvideo"
            "flv" -> "video/x-flv"
            "mov" -> "video/mp4"
            "mp3" -> "audio/mpeg"
            "aac" -> "audio/mp4a-latm"
            "ac3" -> "audio/ac3"
            "mpd" -> "application/dash+xml"
            "m3u" -> "application/x-mpegURL"
            "mpg", "mpeg", "vob" -> "video/mp2p"
            else -> null
        }
    }
}
