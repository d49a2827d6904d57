/*
 * Tracks automatic recovery of a failing live stream: claim grants a retry for error 3003,
 * retryDelayMs spaces the retries, and observeProgress clears the claim once playback has advanced
 * steadily. reset wipes all state.
 */
package app.lordalix

class LiveContainerRecovery {
    private var attempted = false
    private var emptyRetries = 0
    private var healthySince: Long? = null
    private var lastPosition: Long = -1
    private var lastProgress: Long? = null

    /** Grows with consecutive empty-response retries. */
    val retryDelayMs: Long
        get() = when (emptyRetries) {
            // Read after a claim: 750 ms after the first, 1500 ms after the second, 3000 ms after
            // the third.
            0 -> 750L
            1 -> 1500L
            else -> 3000L
        }

    fun reset() {
        attempted = false
        emptyRetries = 0
        healthySince = null
        lastProgress = null
        lastPosition = -1
    }

    /** Returns true only after an uninterrupted 30s playback window confirms recovery. */
    fun observeProgress(now: Long, position: Long, playing: Boolean): Boolean {
        if (!playing || position < lastPosition) {
            healthySince = null
            lastProgress = null
            lastPosition = position
            return false
        }
        // A stalled position returns without updating lastProgress, so a stall longer than 2s
        // restarts the healthy window.
        if (position == lastPosition) return false

        val previous = lastProgress
        if (previous == null || now - previous > 2_000L) healthySince = now
        lastPosition = position
        lastProgress = now
        if (now - (healthySince ?: now) < 30_000L) return false
        // Clearing these lets a later 3003 error be claimed again.
        attempted = false
        emptyRetries = 0
        return true
    }

    /** Claims one recovery for error 3003 on a live stream; empty responses may retry up to twice more. */
    fun claim(code: Int, status: Int?, live: Boolean, emptyResponse: Boolean = false): Boolean {
        if (!live || status != null || code != 3003) return false
        // At most three claims: the first, then two more only for empty responses.
        if (attempted && (!emptyResponse || emptyRetries >= 2)) return false
        if (attempted) emptyRetries++
        attempted = true
        healthySince = null
        lastProgress = null
        lastPosition = -1
        return true
    }
}
