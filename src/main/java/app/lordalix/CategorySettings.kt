package app.lordalix

/** Settings › CATEGORIES: the parental PIN, category locks and category visibility. */
class CategorySettings(private val activity: MainActivity) {
    fun render(page: SettingsPage) {
    }

    /** Asks for the PIN, then opens the locked category. */
    fun unlock(open: () -> Unit) {
    }
}
