package app.lordalix

import java.util.Locale

/** Matching, display names and channel labels for probed tracks. */
object TrackLanguages {

    /** Primary subtag to ISO 639-2/B bibliographic alias. */
    private val bibliographic = mapOf(
        "fr" to "fre",       "de" to "ger",       "nl" to "dut",
        "zh" to "chi",       "fa" to "per",       "ro" to "rum",
        "cs" to "cze",       "sk" to "slo",       "el" to "gre",
        "sq" to "alb",       "hy" to "arm",       "ka" to "geo",
        "is" to "ice",       "mk" to "mac",       "ms" to "may",
        "my" to "bur",       "eu" to "baq",       "cy" to "wel",
        "bo" to "tib",
    )

    /** Whether a container language tag and a language code (ISO 639-1, or Kurdish ISO 639-3) are the same. */
    fun matches(trackLanguage: String?, code: String): Boolean {
        if (trackLanguage == null) return false
        // Region suffixes are dropped, so "en-US" and "en_US" both compare as "en".
        val lang = trackLanguage.lowercase().substringBefore('-').substringBefore('_')
        if (lang.isBlank()) return false
        val want = code.lowercase().substringBefore('-')
        if (lang == want) return true
        // Codes that Locale cannot map to three letters fall back to the remaining checks.
        val iso3 = runCatching { Locale(want).isO3Language }.getOrDefault("")
        // For example, "fr" matches track tags "fr", "fra" and "fre".
        return lang == iso3 || lang == bibliographic[want] ||
                (want == "ku" && lang == "kmr") || (want == "ckb" && lang == "ckb")
    }

    /** Display name of a container language tag; empty when missing or undetermined. */
    fun name(trackLanguage: String?): String {
        // "und" marks an undetermined language and is shown like a missing tag.
        if (trackLanguage.isNullOrBlank() || trackLanguage == "und") return ""
        // A blank normalised code falls back to the raw tag.
        val iso2 = Locale(trackLanguage.substringBefore('-')).language.ifBlank { trackLanguage }
        return PlaybackPrefs.languageName(iso2)
    }

    /** Channel layout label for a channel count. */
    fun channels(count: Int): String? = when (count) {
        // Counts 4, 5, 7 and 9 to 32 read "N ch". Zero, negative or larger counts give null.
        1 -> "Mono"
        2 -> "2.0"
        3 -> "2.1"
        6 -> "5.1"
        8 -> "7.1"
        in 4..32 -> "$count ch"
        else -> null
    }

    /** Index of the subtitle track expected to be selected, or null for none. */
    fun expectedSubtitle(info: TrackInfo, onByDefault: Boolean, priority: List<String>): Int? {
        if (info.subtitles.isEmpty()) return null
        // Priority order wins over track order. The first listed language with any matching track
        // picks that language's first track.
        if (onByDefault) priority.forEach { lang ->
            val i = info.subtitles.indexOfFirst { matches(it.language, lang) }
            if (i >= 0) return i
        }
        // Otherwise use the container's default flag, or null when no track has it.
        return info.subtitles.indexOfFirst(ProbedTrack::default).takeIf { it >= 0 }
    }

    /** Index of the audio track expected to be selected; null only when there is no audio. */
    fun expectedAudio(info: TrackInfo, preferred: String): Int? {
        if (info.audio.isEmpty()) return null
        if (preferred != "original")
            info.audio.indexOfFirst { matches(it.language, preferred) }.takeIf { it >= 0 }?.let { return it }
        // Falls back to the first track, so any recording with audio gets an index.
        return info.audio.indexOfFirst(ProbedTrack::default).takeIf { it >= 0 } ?: 0
    }
}
