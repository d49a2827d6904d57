package app.lordalix

/** Allows a single recovery from a behind-live-window error until reset. */
class LiveWindowRecovery {
    /**
     * This is set by the first allowed recovery. Later 1002 errors are refused until reset.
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
        // 1002: playback fell behind the live window
        if (
            errorCode != 1002 ||
            !live || !hasCurrent || !foreground || !playIntent || !accessAllowed || used
        ) return false
        // The allowance is used up only when every condition passes, so refused calls keep it.
        used = true
        return true
    }
}
