package app.lordalix

/**
 * Labels for series episodes. Catalog groups each episode under "Season N" and keeps its
 * episode number in channelNumber.
 */
object EpisodeLabels {
    private val DIGITS = Regex("\\d+")

    /** The season groups of [list], each once, in list order. */
    fun seasons(list: List<Entry>): List<String> = list.map { it.group }.distinct()

    /** The N of "Season N", or null when the group holds no number. */
    fun seasonNumber(season: String): Int? = DIGITS.find(season)?.value?.toIntOrNull()

    /** The episode's number, or its place within its season when it has none. */
    fun number(item: Entry, list: List<Entry>): String = item.channelNumber.ifBlank {
        (list.filter { it.group == item.group }.indexOf(item) + 1).toString()
    }

    /** For example "S2 E5"; a season without a number counts by its place in [list]. */
    fun code(item: Entry, list: List<Entry>): String {
        val season = seasonNumber(item.group) ?: (seasons(list).indexOf(item.group) + 1)
        return "S$season E${number(item, list)}"
    }

    /**
     * A run time as hours and minutes: "01:52:13" and "112" (minutes) both give "1h 52m", "00:45:10"
     * gives "45m". Zero gives "", and any other text comes back trimmed.
     */
    fun runtime(duration: String): String {
        val text = duration.trim()
        val parts = text.split(':').map { it.toIntOrNull() ?: return text }
        val minutes = when (parts.size) {
            1 -> parts[0]
            3 -> parts[0] * 60 + parts[1]
            else -> return text
        }
        return when {
            minutes <= 0 -> ""
            minutes < 60 -> "${minutes}m"
            else -> "${minutes / 60}h ${minutes % 60}m"
        }
    }
}
