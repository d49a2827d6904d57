/*
 * Turns M3U-style playlist text into Entry rows and returns nothing for HLS media playlists. parse
 * walks the lines in order, holding per-channel state that #EXTINF, #EXTGRP and genre lines set
 * and that each non-comment line clears. A URL is kept if isStreamUrl accepts it, or else resolved
 * against an HTTP base, and the header's first guide URL goes on every entry.
 */
package app.lordalix

import java.io.InterruptedIOException
import java.net.URI

object PlaylistParser {
	private val attribute = Regex("""([\w-]+)\s*=\s*(?:"([^"]*)"|'([^']*)')""")
	/**
	 * Any line starting with #EXT-X-, in any case, marks the text as HLS.
	 */
	fun isHls(raw: String) = raw.lineSequence().any {
		val line = it.trim().removePrefix("\uFEFF")
		line.startsWith("#EXT-X-", true)
	}
	private fun attributes(line: String): Map<String, String> =
		attribute.findAll(line).associate {
			// Keys are lowercased, and unquoted values are not matched.
			it.groupValues[1].lowercase() to (it.groups[2]?.value ?: it.groups[3]?.value ?: "")
		}
	// Index of the first comma outside quotes, or -1.
	private fun comma(line: String): Int {
		var quote: Char? = null
		for (i in line.indices) {
			val c = line[i]
			if (quote != null) {
				if (c == quote) quote = null
			} else if (c == '"' || c == '\'') quote = c
			else if (c == ',') return i
		}
		return -1
	}
	private fun resolve(url: String, base: String?): String? {
		val value = url.trim()
		if (StreamFormats.isStreamUrl(value)) return value
		if (base == null || !StreamFormats.isHttpUrl(base) || value.contains("://")) return null
		return runCatching { URI(base).resolve(value).toString() }
			.getOrNull()?.takeIf { StreamFormats.isHttpUrl(it) }
	}
	fun epgUrls(raw: String, baseUrl: String? = null): List<String> {
		val directive = raw.lineSequence().map { it.trim().removePrefix("\uFEFF") }
			.firstOrNull { it.startsWith("#EXTM3U", true) }
			?: return emptyList()
		val attrs = attributes(directive)
		val source = attrs["url-tvg"] ?: attrs["x-tvg-url"] ?: ""
		// Comma-separated guide URLs are resolved one by one, and failures and duplicates are
		// dropped.
		return source.split(',')
			.mapNotNull { resolve(it, baseUrl)?.takeIf { url -> StreamFormats.isHttpUrl(url) } }
			.distinct()
	}
	@Throws(InterruptedIOException::class)
	fun parse(raw: String, baseUrl: String? = null): List<Entry> {
		require(raw.length <= 16_000_000) { "Playlist is too large" }
		if (isHls(raw)) return emptyList()
		val result = mutableListOf<Entry>()
		val guideUrl = epgUrls(raw, baseUrl).firstOrNull().orEmpty()
		// defaultGroup survives reset, so a genre line sets the group of every later entry that
		// has no group of its own.
		var defaultGroup = "Other"
		var title = "Channel"
		var group = defaultGroup
		var logo = ""
		var channelNumber = ""
		var backgroundUrl = ""
		var number = ""
		fun reset() {
			title = "Channel"; group = defaultGroup; logo = ""
			channelNumber = ""; backgroundUrl = ""; number = ""
		}
		raw.lineSequence().forEach {
			if (Thread.currentThread().isInterrupted)
				throw java.io.InterruptedIOException("Playlist cancelled")
			val line = it.trim().removePrefix("\uFEFF")
			if (line.startsWith("#EXTINF:", true)) {
				reset()
				val comma = comma(line)
				// Attributes come only from the text before the first unquoted comma, so commas
				// inside quotes do not split off the title.
				val attrs = attributes(if (comma >= 0) line.substring(0, comma) else line)
				title = comma.takeIf { it >= 0 }?.let { line.substring(it + 1).trim() }
					?.ifBlank { "Channel" } ?: "Channel"
				group = (attrs["group-title"] ?: "").ifBlank { defaultGroup }
				logo = attrs["tvg-logo"] ?: ""
				channelNumber = attrs["tvg-id"] ?: ""
				backgroundUrl = attrs["tvg-name"] ?: ""
				number = attrs["tvg-chno"] ?: ""
			} else if (line.startsWith("#EXTGRP:", true)) {
				// An #EXTGRP group lasts only until the next reset.
				group = line.substringAfter(':').trim().ifBlank { "Other" }
			} else if (line.isNotEmpty() && !line.startsWith('#') && line.endsWith(",#genre#", true)) {
				// "Group,#genre#" lines set the group for the channels that follow.
				defaultGroup = line.substringBeforeLast(',').trim().ifBlank { "Other" }
				reset()
			} else if (line.isNotEmpty() && !line.startsWith('#')) {
				var streamUrl = if (StreamFormats.isStreamUrl(line)) line else null
				if (streamUrl == null) {
					// Title,url or Title|url: the URL follows the first comma or pipe.
					val split = line.indexOfFirst { it == ',' || it == '|' }
					if (split >= 0) {
						streamUrl = resolve(line.substring(split + 1), baseUrl)
						if (streamUrl != null)
							title = line.substring(0, split).trim().ifBlank { "Channel" }
					}
					// A bare path without separators or whitespace is taken after a title line
					// or when it matches the path pattern.
					if (streamUrl == null && !line.contains(',') && !line.contains('|') &&
						line.none { it.isWhitespace() }) {
						// A bare path is kept when a title was set or when its extension matches,
						// as with live/news.ts.
						if (title != "Channel" ||
							Regex("""\.(m3u8?|ts|mpegts|mp4|m4v|mkv|webm|avi|flv|mov|mp3|aac)$""", RegexOption.IGNORE_CASE)
								.containsMatchIn(line))
							streamUrl = resolve(line, baseUrl)
					}
				}
				if (streamUrl != null) {
					// The check runs before adding, so at most 50,000 entries are returned.
					require(result.size < 50_000) { "Playlist has too many channels" }
					// Without tvg-chno the number is the one-based position, so the third entry
					// gets id 2 and number 3.
					result += Entry(
						result.size.toString(), title, group, streamUrl, false,
						number.ifBlank { (result.size + 1).toString() },
						0, logo, "", channelNumber, backgroundUrl, guideUrl
					)
				}
				// Every non-comment line resets the state, so an #EXTINF applies only to the next
				// such line, even if that line yields no URL.
				reset()
			}
		}
		return result
	}
}
