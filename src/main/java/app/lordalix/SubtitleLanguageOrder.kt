/*
 * Normalizes language codes and sorts subtitle languages: codes matching the main language come
 * first, then codes listed in ORDER by their position, then the rest by display name.
 */
package app.lordalix

import java.util.Locale

object SubtitleLanguageOrder {
    val ORDER = listOf("en", "de", "no", "sv", "ku", "ckb", "ar", "tr", "ru", "fi", "fa")

    fun normalize(language: String): String = language
        .lowercase(Locale.ROOT)
        .replace('_', '-')
        .let {
            // Maps legacy and variant codes, so "nb" and "nn" both become "no" and match the ORDER
            // entry.
            when (it) {
                "in" -> "id"
                "iw" -> "he"
                "ji" -> "yi"
                "nb", "nn" -> "no"
                "zh" -> "zh-cn"
                "pt" -> "pt-pt"
                else -> it
            }
        }

    fun deviceLanguage(): String = normalize(Locale.getDefault().language.ifBlank { "en" })

    fun isMain(code: String, main: String): Boolean {
        val value = normalize(code)
        // main is compared as given, not normalized; a shared base before '-' also matches, so
        // "pt_BR" counts as main for "pt-pt".
        return value == main || value.substringBefore('-') == main.substringBefore('-')
    }

    fun orderLanguages(
        codes: Collection<String>,
        main: String,
        name: (String) -> String = { PlaybackPrefs.languageName(it) },
    ): List<String> = codes
        .distinct()
        .sortedWith(
            compareBy<String> { if (isMain(it, main)) 0 else 1 }
                .thenBy { ORDER.indexOf(normalize(it)).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE }
                .thenBy(name),
        )
}
