package app.lordalix

import org.json.JSONObject

object Net {
    fun text(
        url: String,
        method: String = "GET",
        body: JSONObject? = null,
        token: String? = null
    ): String {
        // Only GETs with no body and no token may use cleartext HTTP.
        val allowCleartext = method == "GET" && body == null && token == null
        return HttpText.load(url, method, body?.toString(), token, allowCleartext)
    }

    fun json(url: String, method: String = "GET", body: JSONObject? = null, token: String? = null): JSONObject =
        JSONObject(text(url, method, body, token))
}
