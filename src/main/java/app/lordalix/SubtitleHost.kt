package app.lordalix

import java.io.File

/** What the subtitle UI needs from the player. */
interface SubtitleHost {
    /**
     * Each track carries its own select action, so the UI can switch tracks without player
     * knowledge.
     */
    data class Track(
        val label: String,
        val language: String,
        val selected: Boolean,
        val external: Boolean,
        val detail: String = "",
        val select: () -> Unit
    )
    fun tracks(): List<Track>
    /** Audio tracks; empty unless the host provides them. */
    fun audioTracks(): List<Track> = emptyList()
    fun textOff(): Boolean
    fun turnOff()
    fun attach(file: File, name: String, language: String)
    fun manualSearch()
    fun query(): OpenSubtitles.Query
    fun streamUrl(): String
    fun styleChanged()
}
