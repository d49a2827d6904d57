/*
 * Lets Grouping operations bucket these triples by their two strings joined with "|", ignoring the
 * callback.
 */
package app.lordalix

class AudioTrackListGrouping(private val items: Iterable<Triple<String, String, () -> Unit>>) : Grouping<Triple<String, String, () -> Unit>, String> {
    override fun sourceIterator(): Iterator<Triple<String, String, () -> Unit>> = items.iterator()
    /**
     * For example, ("en", "AAC", f) is keyed "en|AAC".
     */
    override fun keyOf(element: Triple<String, String, () -> Unit>): String = "${element.first}|${element.second}"
}
