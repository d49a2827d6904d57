package app.lordalix

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import org.json.JSONObject

/**
 * What the container reported, per recording, plus the tracks chosen for it.
 * The whole store is cleared once it grows past three times [MAX_TITLES] entries.
 */
class TrackStore(context: Context) {
    private val prefs = context.getSharedPreferences("probed_tracks", Context.MODE_PRIVATE)

    /** What the container reported for this recording. */
    fun get(url: String): TrackInfo? =
        prefs.getString("t_${key(url)}", null)
            ?.let { runCatching { TrackInfo.from(JSONObject(it)) }.getOrNull() }

    fun put(url: String, info: TrackInfo) {
        // Empty results are not stored, so get() keeps returning null for them.
        if (info.empty) return
        prefs.edit().apply {
            // Each recording can hold three keys (t_, s_, a_). Clearing also drops the chosen
            // indices. Editor.clear() runs first on commit, so the new entry survives.
            if (prefs.all.size > MAX_TITLES * 3) clear()
            putString("t_${key(url)}", info.json().toString())
        }.apply()
    }

    /**
     * Int.MIN_VALUE marks "nothing chosen" and reads back as null.
     */
    fun chosenSubtitle(url: String): Int? =
        prefs.getInt("s_${key(url)}", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }

    fun chosenAudio(url: String): Int? =
        prefs.getInt("a_${key(url)}", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }

    /** Remembers the subtitle chosen for this recording. */
    fun chooseSubtitle(url: String, index: Int) {
        prefs.edit().putInt("s_${key(url)}", index).apply()
    }

    fun chooseAudio(url: String, index: Int) {
        prefs.edit().putInt("a_${key(url)}", index).apply()
    }

    companion object {
        /**
         * This caps recordings, not keys. The clear threshold is 1200 entries.
         */
        const val MAX_TITLES = 400

        /** First 32 hex digits of the URL's SHA-256. */
        fun key(url: String) = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray()).joinToString("") { "%02x".format(it) }.take(32)
    }
}
