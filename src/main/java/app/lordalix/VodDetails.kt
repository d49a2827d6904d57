/*
 * Turns a VOD info JSON response into a flat set of display strings. Fields are read from the
 * nested "info" object when it exists, or from the root otherwise. Each field tries several
 * alternative keys in order and falls back to an empty string, so every property is non-null. The
 * duration, backdrop, rating and tmdb fields each have their own fallback rules on top of the
 * shared key lookup.
 */
package app.lordalix

import org.json.JSONObject

private const val ACTION_HEIGHT_DP = 46
private const val CHOICE_WIDTH_DP = 150
private const val PLAY_WIDTH_DP = 210
private const val TRAILER_WIDTH_DP = 136

data class VodDetails(
    val plot: String = "",
    val genre: String = "",
    val date: String = "",
    val duration: String = "",
    val rating: String = "",
    val director: String = "",
    val cast: String = "",
    val country: String = "",
    val language: String = "",
    val age: String = "",
    val backdrop: String = "",
    val trailer: String = "",
    val tmdb: String = ""
) {
    companion object {
        fun parse(root: JSONObject): VodDetails {
            // Falling back to the root lets the same parser handle both wrapped and flat
            // responses.
            val info = root.optJSONObject("info") ?: root
            // Returns the first key whose value is a String, after trimming, that is neither empty
            // nor the literal text "null". Non-string values are skipped, so {"genre": 5} gives
            // "".
            fun s(vararg keys: String): String = keys.asSequence().mapNotNull {
                val v = info.opt(it)
                (v as? String)?.trim()?.takeIf { x -> x.isNotEmpty() && x != "null" }
            }.firstOrNull().orEmpty()

            fun duration(): String {
                val text = s("duration", "runtime", "episode_run_time")
                if (text.isNotBlank()) return text
                // This is reached only when no string duration was found. A numeric
                // episode_run_time of 45 becomes "45 min", while 0 or a negative number gives "".
                val minutes = when (val value = info.opt("episode_run_time")) {
                    is Number -> value.toInt().takeIf { it > 0 }
                    else -> null
                }
                return minutes?.let { "$it min" }.orEmpty()
            }

            // If backdrop_path is an array, its first entry wins. If backdrop_path is a plain
            // string, optJSONArray returns null, and the s() fallback picks the string up instead.
            val backdrops = info.optJSONArray("backdrop_path")
            val firstBackdrop = backdrops?.optString(0).orEmpty()
            // Rating accepts any non-null JSON value, so a number such as 7.5 becomes "7.5". The
            // tmdb value keeps only an all-digit, non-zero id, so values like "0" or "tt123"
            // become "".
            return VodDetails(
                plot = s("plot", "description"),
                genre = s("genre"),
                date = s("releasedate", "releaseDate", "release_date"),
                duration = duration(),
                rating = info.opt("rating")?.takeIf { it != JSONObject.NULL }?.toString().orEmpty(),
                director = s("director"),
                cast = s("cast", "actors"),
                country = s("country"),
                language = s("original_language", "language"),
                age = s("age", "age_rating", "certification"),
                backdrop = firstBackdrop.ifBlank {
                    s("backdrop_path", "movie_image", "cover_big", "cover")
                },
                trailer = s("youtube_trailer", "trailer"),
                tmdb = listOf(info.opt("tmdb_id"), info.opt("tmdb"))
                    .mapNotNull { it?.toString()?.trim() }
                    .firstOrNull { it.isNotEmpty() && it != "null" && it != "0" && it.all(Char::isDigit) }
                    .orEmpty()
            )
        }
    }
}
