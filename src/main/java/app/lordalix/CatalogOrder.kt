package app.lordalix

// Category ordering and filtering. Group order is read from the entries themselves,
// using the category order of the first entry in each group.
object CatalogOrder {

    /**
     * Ties keep first-seen group order because sortedBy is stable; groupBy never yields empty
     * groups.
     */
    fun groups(entries: List<Entry>): List<String> =
        entries.groupBy { it.group }.entries.sortedBy { it.value.first().categoryOrder }.map { it.key }

    fun channels(entries: List<Entry>, group: String?): List<Entry> =
        group?.let { g -> entries.filter { it.group == g } } ?: entries
}
