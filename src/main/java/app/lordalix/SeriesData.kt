package app.lordalix

/**
 * Holds details, an episode list and string-keyed metadata, empty by default.
 */
data class SeriesData(val info: VodDetails, val episodes: List<Entry>, val meta: Map<String, EpisodeMeta> = emptyMap())
