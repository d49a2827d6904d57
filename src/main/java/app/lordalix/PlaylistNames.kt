/*
 * Parses and builds PLAY-n playlist names and shows twelve-character hex codes as colon-separated
 * pairs.
 */
package app.lordalix

object PlaylistNames {
	private val pattern = Regex("^PLAY-(\\d{1,6})$")
	fun number(name: String): Int? = pattern.find(name.trim())?.groupValues?.get(1)?.toIntOrNull()
	/**
	 * For example, existing PLAY-3 with counter 5 gives PLAY-6.
	 */
	fun next(existing: Collection<String>, counter: Int): String =
		"PLAY-${maxOf(counter, existing.mapNotNull(::number).maxOrNull() ?: 0) + 1}"

	fun displayCode(code: String): String {
		val clean = code.trim().uppercase()
		return if (Regex("[0-9A-F]{12}").matches(clean))
			clean.chunked(2).joinToString(":")
		else
			clean
	}
}
