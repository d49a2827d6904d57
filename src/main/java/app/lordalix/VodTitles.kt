/*
 * Cleans a title in several steps. It trims the title and drops one leading bracketed tag. It
 * drops an uppercase provider prefix only if something alphanumeric remains. It peels trailing
 * year or short uppercase tags, then trims stray separators. If nothing is left, it returns the
 * raw trimmed title.
 */
package app.lordalix

/** Strips provider prefixes and trailing tags from VOD titles for display. */
object VodTitles {
    private val bracketPrefix = Regex("^\\s*[\\[(][^\\])]{1,12}[\\])]\\s*")
    private val providerPrefix = Regex("^\\s*[A-Z0-9][A-Z0-9+._/&-]{0,11}\\s*[|\\-–:]\\s+")
    private val trailingTag = Regex("\\s*[(\\[](?:(?:19|20)\\d{2}|[A-Z]{2,3})[)\\]]\\s*$")

    fun display(raw: String): String {
        var title = raw.trim()
        title = title.replace(bracketPrefix, "")
        val withoutProvider = title.replace(providerPrefix, "")
        if (withoutProvider.any(Char::isLetterOrDigit)) title = withoutProvider

        // Up to four tags are peeled, so "Movie (2020) (EN)" becomes "Movie". A removal that would
        // leave no letters is refused, so "1917 (2019)" is kept whole.
        repeat(4) {
            val next = title.replace(trailingTag, "")
            if (next == title || !next.any(Char::isLetter)) return@repeat
            title = next
        }

        title = title.trim().trimEnd('-', '|', ':', '–').trim()
        return title.ifEmpty { raw.trim() }
    }
}
