package app.lordalix

object PlaybackNavigation {
    /**
     * Selecting an item goes fullscreen only when it can play.
     */
    fun fullscreenAfterSelection(playable: Boolean): Boolean = playable

    // Back never returns to fullscreen.
    fun fullscreenAfterBack(): Boolean = false
}
