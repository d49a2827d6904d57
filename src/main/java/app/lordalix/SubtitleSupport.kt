/*
 * Builds Media3 subtitle configurations from a content, HTTP(S) or, when trusted, file location,
 * choosing the MIME type from the file extension.
 */
package app.lordalix

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import java.util.Locale

object SubtitleSupport {
    /**
     * Query and fragment are stripped first, so "subs.SRT?x=1" gives SubRip; unknown extensions
     * give null.
     */
    fun mimeType(name: String): String? = when (
        name.substringBefore('?').substringBefore('#').substringAfterLast('.').lowercase(Locale.ROOT)
    ) {
        "srt" -> MimeTypes.APPLICATION_SUBRIP
        "vtt" -> MimeTypes.TEXT_VTT
        "ass", "ssa" -> MimeTypes.TEXT_SSA
        else -> null
    }

    fun configuration(
        location: String,
        name: String,
        language: String = "und",
        trustedLocalFile: Boolean = false,
    ): MediaItem.SubtitleConfiguration {
        require(
            location.startsWith("content://") ||
                StreamFormats.isHttpUrl(location) ||
                (trustedLocalFile && location.startsWith("file://")),
        ) { "Select a subtitle file or enter an HTTP/HTTPS URL" }
        return MediaItem.SubtitleConfiguration.Builder(Uri.parse(location))
            .setMimeType(mimeType(name) ?: (if (trustedLocalFile) mimeType(location) else null)
                ?: error("Choose SRT, VTT, ASS or SSA subtitles"))
            .setLabel(name.substringBefore('?').substringAfterLast('/').take(100))
            .setLanguage(language.ifBlank { "und" })
            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
            .build()
    }
}
