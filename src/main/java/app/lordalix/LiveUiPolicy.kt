/*
 * Holds sizing and auto-hide rules for the live screen. rowHeight() divides the available height
 * into 17 rows, so 850px gives 50px, and it never returns less than the readable minimum or 1px.
 * canHide() is true only when every enabling condition holds and every blocking condition is
 * false: suppressed, error, fullscreen, dialog, interacting and destroyed.
 */
package app.lordalix

object LiveUiPolicy {
    const val VISIBLE_ROWS = 17
    const val NAV_TOP_SHARE = 0.015f
    const val NAV_HEIGHT_DP = 25.2f
    const val NAV_LIST_GAP_DP = 8
    const val GROUP_WEIGHT = 0.4535685f
    const val IDLE_DELAY_MS = 3_000L

    fun rowHeight(availablePixels: Int, minimumReadablePixels: Int = 1): Int =
        (availablePixels / VISIBLE_ROWS).coerceAtLeast(minimumReadablePixels.coerceAtLeast(1))

    fun canHide(
        liveScreen: Boolean,
        livePlayback: Boolean,
        hasSource: Boolean,
        hasCurrent: Boolean,
        foreground: Boolean,
        ready: Boolean,
        playIntent: Boolean,
        suppressed: Boolean,
        hasError: Boolean,
        fullscreen: Boolean,
        dialog: Boolean,
        interacting: Boolean,
        windowFocused: Boolean,
        destroyed: Boolean
    ): Boolean = liveScreen && livePlayback && hasSource && hasCurrent && foreground &&
        ready && playIntent && !suppressed && !hasError && !fullscreen && !dialog && !interacting &&
        windowFocused && !destroyed
}
