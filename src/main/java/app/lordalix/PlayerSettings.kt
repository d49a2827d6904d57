package app.lordalix

/** Settings › PLAYER: picture, provider formats and live output, guide, content, cache, details. */
class PlayerSettings(private val activity: MainActivity) {
    fun render(page: SettingsPage) {
    }
}
