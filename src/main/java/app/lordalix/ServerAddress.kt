/*
 * Turns a typed server address into a scheme-qualified http or https base URL and, for https,
 * checks that the server answers before it is used. resolve first calls normalize, then probes the
 * https address with a HEAD request to player_api.php and tries http once if that probe throws an
 * IOException. normalize itself makes no network calls.
 */
package app.lordalix

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/** Normalizes provider server addresses and falls back to http when https cannot be reached. */
object ServerAddress {
    fun resolve(input: String, probe: (String) -> Unit = ::probe): String {
        val normalized = normalize(input)
        // Plain http addresses are returned without any probe.
        if (!normalized.startsWith("https://")) return normalized
        return try {
            probe(normalized)
            normalized
        } catch (error: IOException) {
            val fallback = "http://" + normalized.removePrefix("https://")
            try {
                probe(fallback)
                fallback
            } catch (_: IOException) {
                // When both probes fail, the https error is rethrown rather than the http one.
                throw error
            }
        }
    }

    private fun probe(address: String) {
        val connection = URL("$address/player_api.php").openConnection() as HttpURLConnection
        connection.connectTimeout = 2500
        connection.readTimeout = 2500
        connection.requestMethod = "HEAD"
        connection.instanceFollowRedirects = false
        try {
            val code = connection.responseCode
            // Any status, including 4xx and 5xx, counts as reachable; only a response without a
            // valid code (-1) fails.
            if (code !in 100..599) throw IOException("Invalid HTTP response")
        } finally {
            connection.disconnect()
        }
    }

    fun normalize(input: String): String {
        var value = input.trim()
        require(value.isNotEmpty()) { "Invalid server URL" }
        value = if (value.startsWith("//")) "http:$value"
        else if (!value.contains("://")) "http://$value"
        else value

        val uri = try { URI(value) } catch (_: Exception) { throw IllegalArgumentException("Invalid server URL") }
        val scheme = uri.scheme?.lowercase()
        require((scheme == "http" || scheme == "https") &&
            !uri.host.isNullOrBlank() && uri.rawUserInfo == null &&
            uri.rawQuery == null && uri.rawFragment == null &&
            (uri.port == -1 || uri.port in 1..65535)) { "Invalid server URL" }

        // Keep the entered spelling after the scheme; only the scheme is lowercased.
        val rest = value.substring(value.indexOf(':'))
        return scheme + rest.trimEnd('/')
    }
}
