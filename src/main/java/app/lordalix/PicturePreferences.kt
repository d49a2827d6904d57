/*
 * Stores the picture mode as fit, zoom or stretch; on first read it migrates a valid legacy choice
 * and saves whatever load settles on.
 */
package app.lordalix

import android.content.Context

class PicturePreferences(
    context: Context,
    private val legacyChoice: () -> String?
) {
    private val prefs = context.getSharedPreferences("picture_preferences", Context.MODE_PRIVATE)
    private val modes = setOf("fit", "zoom", "stretch")

    fun load(): String {
        prefs.getString(KEY_PICTURE_MODE, null)?.let { saved ->
            if (saved in modes) return saved
        }
        // A stored but unknown value resets to stretch without consulting legacyChoice.
        val legacy = if (prefs.contains(KEY_PICTURE_MODE)) "stretch"
        else legacyChoice()?.takeIf { it in modes } ?: "stretch"
        save(legacy)
        return legacy
    }

    fun save(mode: String) {
        require(mode in modes)
        prefs.edit().putString(KEY_PICTURE_MODE, mode).apply()
    }

    private companion object {
        const val KEY_PICTURE_MODE = "mode"
    }
}
