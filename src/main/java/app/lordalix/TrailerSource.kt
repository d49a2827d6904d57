package app.lordalix

import java.net.URI

/**
 * Turns raw trailer metadata (a YouTube URL or a direct http media URL) into a
 * [Kind] that the trailer dialog can play.
 */
object TrailerSource {

    sealed class Kind {
        data class YouTube(val id: String) : Kind()
        data class Media(val url: String) : Kind()
        object None : Kind()
    }

    /** Base URL used when loading the embed page. */
    const val EMBED_ORIGIN = "https://www.youtube.com"
    private val ID = Regex("[A-Za-z0-9_-]{11}")

    /** Extracts a YouTube video id from [raw], or `null` when none is found. */
    fun youtubeId(raw: String): String? {
        val s = raw.trim()
        if (ID.matches(s)) return s
        val uri = runCatching { URI(s) }.getOrNull() ?: return null
        val host = uri.host?.lowercase()?.removePrefix("www.")?.removePrefix("m.") ?: return null
        val path = uri.path ?: ""
        val candidate = when (host) {
            "youtu.be" -> path.trim('/').substringBefore('/')
            "youtube.com", "music.youtube.com", "youtube-nocookie.com" -> when {
                path == "/watch" ->
                    uri.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("v=") }?.substring(2)
                path.startsWith("/embed/") || path.startsWith("/shorts/") ||
                    path.startsWith("/live/") || path.startsWith("/v/") ->
                    path.split('/').getOrNull(2)
                else -> null
            }
            else -> null
        }
        return candidate?.takeIf { ID.matches(it) }
    }

    fun classify(raw: String): Kind {
        youtubeId(raw)?.let { return Kind.YouTube(it) }
        val url = raw.trim()
        if (StreamFormats.isHttpUrl(url)) return Kind.Media(url)
        return Kind.None
    }

    /** `null` when there is nothing to offer as an external hand-off. */
    fun externalUrl(raw: String): String? = when (val k = classify(raw)) {
        is Kind.YouTube -> "https://www.youtube.com/watch?v=${k.id}"
        is Kind.Media -> k.url
        Kind.None -> null
    }

    /** A minimal page that shows the YouTube embed player for [id] full-size. */
    fun embedHtml(id: String): String =
        "<!DOCTYPE html><html><head>" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
            "<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}" +
            "iframe{border:0;width:100%;height:100%}</style></head><body>" +
            "<iframe src=\"https://www.youtube.com/embed/$id?autoplay=1&playsinline=1&rel=0&modestbranding=1\" " +
            "allow=\"autoplay; encrypted-media; picture-in-picture; fullscreen\" " +
            "allowfullscreen referrerpolicy=\"strict-origin-when-cross-origin\"></iframe>" +
            "</body></html>"
}
