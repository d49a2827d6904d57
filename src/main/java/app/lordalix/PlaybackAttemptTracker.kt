/*
 * Records the load failures that Media3 media sources report during one playback attempt, so that
 * a later player error can be traced back to the load that caused it. begin() starts a fresh
 * attempt under a random id and clears stored failures. listener(attempt) returns a
 * MediaSourceEventListener bound to that id: it stores errors keyed by load task id, drops them
 * when the load completes, and ignores events once its attempt is no longer current. The query
 * methods walk an error's cause chain to find the matching record and report its phase, details
 * and content-type flags. All state is read and written only while holding one lock.
 */
package app.lordalix

import androidx.media3.common.C
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSourceEventListener
import java.io.IOException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.UUID

internal class PlaybackAttemptTracker {
    private val lock = Any()
    private var current: String? = null
    /**
     * Insertion-ordered map keyed by load task id, so the first key is always the oldest entry and
     * is evicted first.
     */
    private val failures = LinkedHashMap<Long, Failure>()

    fun begin(): String =
        synchronized(lock) {
            UUID.randomUUID().toString().also { attempt ->
                current = attempt
                // Clearing here means failures from a previous attempt can never match errors
                // raised during the new one.
                failures.clear()
            }
        }

    /**
     * After this call no attempt id equals current, so every listener created earlier ignores
     * further events until begin() runs again.
     */
    fun invalidate() =
        synchronized(lock) {
            current = null
            failures.clear()
        }

    fun listener(attempt: String): MediaSourceEventListener =
        object : MediaSourceEventListener {
            override fun onLoadError(
                windowIndex: Int,
                mediaPeriodId: MediaSource.MediaPeriodId?,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
                error: IOException,
                wasCanceled: Boolean,
            ) {
                synchronized(lock) {
                    // Events from a listener made for an older attempt are dropped, so they cannot
                    // pollute the current record.
                    if (attempt != current) return
                    // Removing before re-inserting moves a retried task to the end of the
                    // insertion order, so its newest failure is not the first to be evicted.
                    failures.remove(loadEventInfo.loadTaskId)
                    failures[loadEventInfo.loadTaskId] =
                        Failure(
                            error = error,
                            phase = phase(mediaLoadData.dataType),
                            details =
                                details(loadEventInfo) +
                                    StreamHttp.cause(error)?.let { "\nCause: $it" }.orEmpty(),
                            emptyTs =
                                loadEventInfo.bytesLoaded == 0L &&
                                    loadEventInfo.responseHeaders.any { (name, values) ->
                                        name.equals("Content-Type", ignoreCase = true) &&
                                            values.any {
                                                // True only when zero bytes arrived and a
                                                // Content-Type value, stripped of parameters after
                                                // ';', is video/mp2t; for example "VIDEO/MP2T; x=1"
                                                // matches.
                                                it.substringBefore(';').trim()
                                                    .equals("video/mp2t", ignoreCase = true)
                                            }
                                    },
                            nonMedia =
                                loadEventInfo.bytesLoaded == 0L &&
                                    loadEventInfo.responseHeaders.any { (name, values) ->
                                        name.equals("Content-Type", ignoreCase = true) &&
                                            values.any {
                                                // Same zero-byte rule, but flags HTML, plain text or
                                                // JSON bodies instead of a transport stream.
                                                it.substringBefore(';').trim().lowercase() in
                                                    NON_MEDIA_TYPES
                                            }
                                    },
                        )
                    // With 33 entries, the first inserted is removed, leaving at most
                    // MAX_FAILURES.
                    while (failures.size > MAX_FAILURES) failures.remove(failures.keys.first())
                }
            }

            // A successful load clears any earlier failure recorded under the same task id, but
            // only for the current attempt.
            override fun onLoadCompleted(
                windowIndex: Int,
                mediaPeriodId: MediaSource.MediaPeriodId?,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
            ) = forget(attempt, loadEventInfo.loadTaskId)

            // Canceled loads leave any recorded failure in place.
            override fun onLoadCanceled(
                windowIndex: Int,
                mediaPeriodId: MediaSource.MediaPeriodId?,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
            ) = Unit
        }

    /**
     * Returns "Unknown" both when no record matches and when the record's data type was
     * unrecognised.
     */
    fun phaseFor(error: Throwable) =
        synchronized(lock) { failureFor(error)?.phase ?: "Unknown" }

    fun emptyTsResponse(error: Throwable) = synchronized(lock) { failureFor(error)?.emptyTs == true }

    fun nonMediaResponse(error: Throwable) =
        synchronized(lock) { failureFor(error)?.nonMedia == true }

    /**
     * The fallback text keeps the same three labels as details(), with every value set to
     * Unavailable.
     */
    fun detailsFor(error: Throwable) =
        synchronized(lock) { failureFor(error)?.details ?: UNKNOWN_DETAILS }

    private data class Failure(
        val error: IOException,
        val phase: String,
        val details: String,
        val emptyTs: Boolean,
        val nonMedia: Boolean = false,
    )

    // Walks the cause chain, guarding against cycles, to find a recorded load failure.
    private fun failureFor(error: Throwable): Failure? {
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var candidate: Throwable? = error
        repeat(MAX_CAUSES) {
            val next = candidate ?: return null
            // A cause already seen means a cycle, so the search ends without a match; MAX_CAUSES
            // caps the walk at 32 links.
            if (!seen.add(next)) return null
            // Matches by reference identity, not equals; lastOrNull prefers the most recently
            // inserted record holding that exception.
            failures.values.lastOrNull { it.error === next }?.let { return it }
            candidate = next.cause
        }
        return null
    }

    companion object {
        const val MAX_FAILURES = 32
        private const val MAX_CAUSES = 32
        private val NON_MEDIA_TYPES =
            setOf("text/html", "text/plain", "application/json")

        private const val UNKNOWN_DETAILS =
            "Response content type: Unavailable\nReceived bytes: Unavailable\nRequest position: Unavailable"

        /**
         * Any data type besides these four, including custom ones, gives "Unknown".
         */
        private fun phase(type: Int) = when (type) {
            C.DATA_TYPE_MANIFEST -> "Manifest"
            C.DATA_TYPE_MEDIA -> "Media"
            C.DATA_TYPE_DRM -> "DRM"
            C.DATA_TYPE_MEDIA_INITIALIZATION -> "Initialization"
            else -> "Unknown"
        }

        private fun details(info: LoadEventInfo): String {
            val contentType =
                info.responseHeaders.entries
                    .firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }
                    ?.value
                    ?.firstOrNull()
                    ?.substringBefore(';')
                    ?.trim()
                    ?.lowercase()
            // Only well-known content types are reported as-is; anything else is masked.
            val safeType =
                when {
                    // The type comes from the first value of the first Content-Type header, with
                    // parameters removed and lowercased.
                    contentType == null -> "Unavailable"
                    contentType in
                        setOf(
                            "video/mp2t",
                            "video/mpeg",
                            "application/vnd.apple.mpegurl",
                            "application/x-mpegurl",
                            "audio/mpegurl",
                            "audio/x-mpegurl",
                            "video/mp4",
                            "audio/aac",
                            "application/octet-stream",
                            "text/html",
                            "application/json",
                            "text/plain",
                        ) -> contentType
                    else -> "Other"
                }
            // Negative byte counts or positions are printed as 0 rather than as the raw value.
            return "Response content type: $safeType\nReceived bytes: ${info.bytesLoaded.coerceAtLeast(0)}\nRequest position: ${info.dataSpec.position.coerceAtLeast(0)}"
        }
    }

    /**
     * Ignores calls from stale attempts, so they cannot remove records belonging to the current
     * one.
     */
    private fun forget(attempt: String, loadTaskId: Long) = synchronized(lock) {
        if (attempt == current) failures.remove(loadTaskId)
    }
}
