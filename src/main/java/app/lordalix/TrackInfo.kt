/*
 * Holds a recording's subtitle and audio track lists and converts them to and from JSON, with
 * subtitles under "s" and audio under "a".
 */
package app.lordalix

import org.json.JSONArray
import org.json.JSONObject

/**
 * One recording's embedded tracks.
 */
data class TrackInfo(
    val subtitles: List<ProbedTrack>,
    val audio: List<ProbedTrack>,
) {
    fun json(): JSONObject = JSONObject()
        .put("s", JSONArray(subtitles.map { it.json() }))
        .put("a", JSONArray(audio.map { it.json() }))

    /**
     * True only when both lists are empty.
     */
    val empty get() = subtitles.isEmpty() && audio.isEmpty()

    companion object {
        fun from(j: JSONObject) = TrackInfo(
            subtitles = j.fromList("s"),
            audio = j.fromList("a"),
        )

        // A missing array gives an empty list, and entries that are not objects are skipped.
        private fun JSONObject.fromList(name: String): List<ProbedTrack> =
            optJSONArray(name)?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(ProbedTrack::from) }
            } ?: emptyList()
    }
}
