/*
 * Holds a probed media track's language, name, detail and default flag, and round-trips it through
 * JSON under one-letter keys.
 */
package app.lordalix

import org.json.JSONObject

data class ProbedTrack(val language: String, val name: String, val detail: String = "", val default: Boolean = false) {
    fun json(): JSONObject = JSONObject().put("l", language).put("n", name).put("d", detail).put("f", default)
    companion object {
        fun from(j: JSONObject) = ProbedTrack(j.optString("l"), j.optString("n"), j.optString("d"), j.optBoolean("f"))
    }
}
