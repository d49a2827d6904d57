package app.lordalix

import androidx.media3.common.PlaybackException

/** Allows a single recovery from a behind-live-window error until reset. */
class LiveWindowRecovery {
    /**
     * This is set by the first allowed recovery. Later behind-live-window errors are refused until reset.
     */
    private var used = false

    fun reset() {
        used = false
    }

    fun allow(
        errorCode: Int,
        live: Boolean,
        hasCurrent: Boolean,
        foreground: Boolean,
        playIntent: Boolean,
        accessAllowed: Boolean
    ): Boolean {
        if (
            errorCode != PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW ||
            !live || !hasCurrent || !foreground || !playIntent || !accessAllowed || used
        ) return false
        // The allowance is used up only when every condition passes, so refused calls keep it.
        used = true
        return true
    }
}
