/*
 * Holds one provider account and converts it to and from JSON. An m3u source keeps its address
 * under "url", and every other type keeps it under "server_url".
 */
package app.lordalix

import org.json.JSONObject

/** A configured provider account (Xtream or M3U playlist). */
data class Source(
    val name: String,
    val type: String,
    val server: String,
    val username: String = "",
    val password: String = "",
    val id: String = "",
) {
    fun json(): JSONObject = JSONObject().put("name", name).put("type", type)
        .put(if (type == "m3u") "url" else "server_url", server)
        .put("username", username).put("password", password).put("id", id)

    companion object {
        fun from(j: JSONObject): Source = Source(
            j.optString("name", "My playlist"),
            j.optString("type", "xtream"),
            j.optString(if (j.optString("type") == "m3u") "url" else "server_url"),
            j.optString("username"),
            j.optString("password"),
            j.optString("id"),
        )
    }
}
