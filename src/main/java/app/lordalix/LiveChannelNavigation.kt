/*
 * Chooses which live entries a search shows and which entry channel up or down moves to.
 */
package app.lordalix

object LiveChannelNavigation {
    fun searchResults(entries: List<Entry>, group: String?, query: String): List<Entry> {
        val value = query.trim()
        if (value.isEmpty()) return CatalogOrder.channels(entries, group)
        // A non-blank query searches every entry regardless of group, matching name or channel
        // number case-insensitively.
        return entries.filter {
            it.name.contains(value, true) || it.channelNumber.contains(value, true)
        }
    }

    fun candidates(
        entries: List<Entry>,
        group: String?,
        query: String,
        allowed: (Entry) -> Boolean,
    ): List<Entry> = searchResults(entries, group, query).filter { !it.series && allowed(it) }

    fun neighbor(candidates: List<Entry>, current: Entry?, direction: Int): Entry? {
        if (direction !in listOf(-1, 1) || candidates.isEmpty()) return null
        val currentIndex = candidates.indexOfFirst { it.id == current?.id && it.url == current.url }
        // With no matching current entry, forward starts at the first candidate and back at the
        // last; past either end getOrNull returns null, so there is no wraparound.
        if (currentIndex < 0) return if (direction > 0) candidates.first() else candidates.last()
        return candidates.getOrNull(currentIndex + direction)
    }
}
