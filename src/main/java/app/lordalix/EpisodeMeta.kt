package app.lordalix

import org.json.JSONArray
import org.json.JSONObject

/** What an episode card shows besides its title: run time and release date. */
data class EpisodeMeta(val duration: String = "", val date: String = "") {
    companion object {
        /**
         * Reads each episode's "info" from a get_series_info response, keyed by episode id. The
         * "episodes" value is an object of season arrays or an array of them.
         */
        fun parse(info: JSONObject): Map<String, EpisodeMeta> {
            val seasons = when (val episodes = info.opt("episodes")) {
                is JSONObject -> episodes.keys().asSequence().mapNotNull { episodes.optJSONArray(it) }.toList()
                is JSONArray -> (0 until episodes.length()).mapNotNull { episodes.optJSONArray(it) }
                else -> emptyList()
            }
            return buildMap {
                seasons.forEach { items ->
                    for (i in 0 until items.length()) {
                        val item = items.optJSONObject(i) ?: continue
                        val id = item.opt("id")?.toString()?.trim()?.takeIf { it.isNotEmpty() && it != "null" } ?: continue
                        val details = item.optJSONObject("info") ?: JSONObject()
                        // Text values only; blank and "null" count as missing.
                        fun s(vararg keys: String) = keys.asSequence().mapNotNull {
                            (details.opt(it) as? String)?.trim()?.takeIf { v -> v.isNotEmpty() && v != "null" }
                        }.firstOrNull().orEmpty()
                        // "duration" is usually "HH:MM:SS"; "duration_secs" stands in when it is missing.
                        val seconds = details.optLong("duration_secs", 0L)
                        val duration = s("duration").ifBlank { if (seconds > 0) (seconds / 60).toString() else "" }
                        put(id, EpisodeMeta(EpisodeLabels.runtime(duration), s("releasedate", "release_date", "air_date")))
                    }
                }
            }
        }
    }
}
