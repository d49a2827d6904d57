/*
 * Fetches text over HTTPS, or HTTP when allowed, following redirects itself. load wraps read and
 * drains the response into one string, while read opens one connection per hop through the
 * replaceable openConnection factory. Each hop sends the method, an optional bearer token and an
 * optional JSON body, and a 2xx body goes to consume as a UTF-8 reader. Other statuses throw
 * HttpStatusException.
 */
package app.lordalix

import java.io.Reader
import java.net.HttpURLConnection
import java.net.URL

internal object HttpText {
    /**
     * Only these statuses count as redirects; any other non-2xx status, 304 included, is thrown as
     * an error.
     */
    private val redirectStatuses = setOf(
        HttpURLConnection.HTTP_MOVED_PERM,
        HttpURLConnection.HTTP_MOVED_TEMP,
        HttpURLConnection.HTTP_SEE_OTHER,
        307,
        308,
    )

    fun load(
        url: String,
        method: String = "GET",
        body: String? = null,
        token: String? = null,
        allowCleartext: Boolean = false,
        openConnection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    ): String = read(url, method, body, token, allowCleartext, openConnection) { reader ->
        val output = StringBuilder()
        val buffer = CharArray(DEFAULT_BUFFER_SIZE)
        var read = reader.read(buffer)
        while (read >= 0) {
            output.append(buffer, 0, read)
            // The cap counts chars and is checked after every chunk, so an oversized body fails
            // partway instead of being read in full.
            require(output.length <= 16_000_000) { "Playlist response too large" }
            read = reader.read(buffer)
        }
        output.toString()
    }

    fun <T> read(
        url: String,
        method: String = "GET",
        body: String? = null,
        token: String? = null,
        allowCleartext: Boolean = false,
        openConnection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
        consume: (Reader) -> T,
    ): T {
        var requestUrl = URL(url)
        // Redirects are followed by hand, at most five times, and only for plain unauthenticated GETs.
        repeat(6) { attempt ->
            require(requestUrl.protocol == "https" || (allowCleartext && requestUrl.protocol == "http")) { "HTTPS is required" }
            require(requestUrl.userInfo == null) { "URL user information is not supported" }
            val connection = openConnection(requestUrl)
            try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 20_000
                connection.requestMethod = method
                // Automatic redirects are off so every hop passes the scheme and user-info checks
                // above.
                connection.setInstanceFollowRedirects(false)
                connection.setRequestProperty("Accept", "application/json, application/x-mpegURL, */*")
                token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                body?.let {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { output -> output.write(it.toByteArray()) }
                }
                val status = connection.responseCode
                // A redirect on a POST or a request with a token is not followed; it reaches the
                // status check and throws.
                if (status in redirectStatuses && method == "GET" && body == null && token == null) {
                    // Attempts run from 0 to 5, so the sixth redirect fails here.
                    check(attempt < 5) { "Too many playlist redirects" }
                    val location = connection.getHeaderField("Location")?.trim()
                    check(!location.isNullOrEmpty()) { "Playlist redirect has no destination" }
                    val target = URL(requestUrl, location)
                    // http to https is accepted, but https to http is refused even when
                    // allowCleartext is set.
                    require(requestUrl.protocol != "https" || target.protocol == "https") { "HTTPS redirect downgrade is not allowed" }
                    requestUrl = target
                    // This skips to the next attempt, and finally still disconnects this
                    // connection first.
                    return@repeat
                }
                if (status !in 200..299) throw HttpStatusException(status)
                return connection.inputStream.bufferedReader(Charsets.UTF_8).use(consume)
            } finally {
                connection.disconnect()
            }
        }
        error("Too many playlist redirects")
    }
}
