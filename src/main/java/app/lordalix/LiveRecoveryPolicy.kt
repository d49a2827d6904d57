/*
 * Decides which live playback failures are retried. An HTTP status, when one is present, decides
 * alone (408, 429 or 5xx); otherwise only four network or live-window error codes qualify.
 */
package app.lordalix

import androidx.media3.common.PlaybackException

object LiveRecoveryPolicy {
    const val STALL_MS = 20_000L
    const val CHECK_MS = 250L

    fun retryable(code: Int, status: Int?): Boolean = status?.let {
        it == 408 || it == 429 || it in 500..599
    } ?: (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
        code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
        code == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW ||
        code == PlaybackException.ERROR_CODE_IO_UNSPECIFIED)

    /**
     * The delay grows with consecutive failures: 0 gives 250ms, 1 gives 500ms and 2 or more give
     * 750ms.
     */
    fun retryDelay(failures: Int): Long = when (failures) {
        0 -> 250L
        1 -> 500L
        else -> 750L
    }
}
