/*
 * Turns a PlaybackException into a user-facing report. httpStatus walks the cause chain for an
 * HTTP response code, and report maps the caller's labels onto fixed names. It then picks an
 * explanation from that status and formats everything into labelled lines.
 */
package app.lordalix

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import java.util.Collections
import java.util.IdentityHashMap

object PlaybackDiagnostics {
    fun httpStatus(error: Throwable): Int? {
        // An identity set stops the walk on a cause chain that loops back on itself, and
        // repeat(12) caps its length; either case returns null.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = error
        repeat(12) {
            val throwable = current ?: return null
            if (!seen.add(throwable)) return null
            val respCode = (throwable as? HttpDataSource.InvalidResponseCodeException)?.responseCode
            // Codes outside 100..599 are skipped and the walk moves on to the cause, so a wrapper
            // around an InvalidResponseCodeException with code 404 yields 404 on the second step.
            if (respCode != null && respCode in 100..599) {
                return respCode
            }
            current = throwable.cause
        }
        return null
    }

    /**
     * Matches case-insensitively but returns the list's spelling, so "hls" becomes "HLS" and an
     * unmatched label becomes "Unknown".
     */
    private fun knownOrUnknown(value: String, known: List<String>): String =
        known.firstOrNull { it.equals(value, ignoreCase = true) } ?: "Unknown"

    fun report(
        error: PlaybackException,
        sourceType: String,
        streamType: String,
        loadPhase: String
    ): String {
        val source = knownOrUnknown(sourceType, listOf("Xtream", "M3U"))
        val stream = knownOrUnknown(streamType, listOf("HLS", "DASH", "Progressive"))
        val phase = knownOrUnknown(
            loadPhase,
            listOf("Manifest", "Media", "Initialization", "DRM", "Unknown")
        )
        val status = httpStatus(error)
        // The branches are checked in order; a null status fails the 500..599 test and reaches its
        // own branch, while codes such as 400, 429 or 302 fall to else.
        val explanation = when {
            status == 401 || status == 403 ->
                "The server rejected this request. The response alone does not identify whether the cause is the resource, output format or account."
            status == 404 ->
                "The requested stream resource was not found. Ask the provider to check this channel."
            status in 500..599 ->
                "The server reported a failure. Try again later or contact the provider."
            status == null ->
                "No HTTP status was available. The error code may help identify a network, stream or decoder problem."
            else ->
                "An HTTP response interrupted playback. Its cause is not confirmed."
        }

        return buildString {
            append("Playback error: ")
            // The readable error-code name is followed by the numeric code in parentheses.
            append(PlaybackException.getErrorCodeName(error.errorCode))
            append(" (")
            append(error.errorCode)
            append(")\n")
            append("HTTP status: ")
            append(status?.toString() ?: "Unavailable")
            append("\n")
            append("Source: ")
            append(source)
            append("\n")
            append("Stream: ")
            append(stream)
            append("\n")
            append("Load phase: ")
            append(phase)
            append("\n\n")
            append(explanation)
        }
    }
}
