package app.lordalix

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONException
import org.json.JSONObject

/** Client of the OpenSubtitles REST API v1: sign-in, search, download and the movie hash. */
object OpenSubtitles {

    const val BASE = "https://api.opensubtitles.com/api/v1"
    /** The service asks each app to name itself as "Name vVersion". */
    val USER_AGENT = "LORDALIX v${BuildConfig.VERSION_NAME}"
    /** The movie hash reads this many bytes from each end of the file. */
    private const val CHUNK = 65536
    /** Cues the service inserts to advertise itself or its VIP plan. */
    private val AD = Regex("(?i)opensubtitles|osdb\\.link")

    /** Subtitle language code (the service's lowercase form) → display name, in picker order. */
    val LANGUAGES: Map<String, String> = linkedMapOf(
        "en" to "English",
        "ku" to "Kurdish",
        "ar" to "Arabic",
        "fa" to "Persian",
        "tr" to "Turkish",
        "de" to "German",
        "sv" to "Swedish",
        "no" to "Norwegian",
        "da" to "Danish",
        "fi" to "Finnish",
        "nl" to "Dutch",
        "fr" to "French",
        "es" to "Spanish",
        "it" to "Italian",
        "pt-pt" to "Portuguese",
        "pt-br" to "Portuguese (Brazil)",
        "pl" to "Polish",
        "ru" to "Russian",
        "uk" to "Ukrainian",
        "el" to "Greek",
        "ro" to "Romanian",
        "hu" to "Hungarian",
        "cs" to "Czech",
        "hr" to "Croatian",
        "sr" to "Serbian",
        "bs" to "Bosnian",
        "sq" to "Albanian",
        "bg" to "Bulgarian",
        "he" to "Hebrew",
        "hi" to "Hindi",
        "ur" to "Urdu",
        "zh-cn" to "Chinese (simplified)",
        "ja" to "Japanese",
        "ko" to "Korean",
        "vi" to "Vietnamese",
        "id" to "Indonesian",
        "th" to "Thai",
    )

    /** The device language when the service has it, then English. */
    fun defaultLanguages(): List<String> =
        (listOf(SubtitleLanguageOrder.deviceLanguage()).filter { it in LANGUAGES } + "en").distinct()

    /** What to search for: a title and year, the stream's movie hash ("" = none) and languages (empty = all). */
    data class Query(
        val title: String,
        val year: Int? = null,
        val hash: String = "",
        val languages: List<String> = emptyList(),
    )

    /** One downloadable subtitle file of a search. */
    data class Result(
        val language: String,
        val release: String,
        val fileId: Long,
        val downloads: Int,
        val hashMatch: Boolean,
        val hearingImpaired: Boolean,
        val machineTranslated: Boolean,
    )

    /** A signed-in user: the bearer token, the API host to use from now on, and the daily quota (-1 = unknown). */
    data class Session(val token: String, val baseUrl: String, val allowedDownloads: Int = -1)

    data class Download(val link: String)

    /** A refusal by the service, with a message fit to show. */
    class ApiException(message: String) : Exception(message)

    data class Response(val status: Int, val body: String)

    /** Sends one request and returns its status and text, whatever the status. */
    fun interface Transport {
        @Throws(IOException::class, URISyntaxException::class)
        fun send(method: String, url: String, headers: Map<String, String>, body: String?): Response
    }

    /** [Transport] over HttpURLConnection; an error status reads the error body. */
    val httpTransport = Transport { method, url, headers, body ->
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            // AI translation of a batch can take a while to answer.
            connection.readTimeout = 120_000
            connection.requestMethod = method
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            body?.let {
                connection.doOutput = true
                connection.outputStream.use { output -> output.write(it.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            Response(status, stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty())
        } finally {
            connection.disconnect()
        }
    }

    class Client(private val apiKey: String, private val transport: Transport = httpTransport) {

        @Throws(ApiException::class, IOException::class, URISyntaxException::class, JSONException::class)
        fun login(username: String, password: String): Session {
            val body = JSONObject().put("username", username).put("password", password).toString()
            val json = call("POST", "$BASE/login", null, body)
            return Session(
                json.getString("token"),
                json.optString("base_url"),
                json.optJSONObject("user")?.optInt("allowed_downloads", -1) ?: -1,
            )
        }

        /** Up to [pages] result pages, one [Result] per file, stopping at the last page. */
        @Throws(ApiException::class, IOException::class, URISyntaxException::class, JSONException::class)
        fun searchAll(query: Query, session: Session?, pages: Int): List<Result> {
            val results = ArrayList<Result>()
            for (page in 1..pages) {
                // The service wants parameters sorted by name and values in lowercase; it
                // redirects any other form.
                val params = listOfNotNull(
                    query.languages.takeIf { it.isNotEmpty() }
                        ?.let { "languages" to it.map(String::lowercase).sorted().joinToString(",") },
                    query.hash.takeIf { it.isNotEmpty() }?.let { "moviehash" to it.lowercase() },
                    "page" to page.toString(),
                    query.title.takeIf { it.isNotBlank() }?.let { "query" to it.trim().lowercase() },
                    query.year?.let { "year" to it.toString() },
                ).joinToString("&") { (name, value) -> "$name=" + URLEncoder.encode(value, "UTF-8") }
                val json = call("GET", "${api(session)}/subtitles?$params", session, null)
                val data = json.optJSONArray("data")
                for (i in 0 until (data?.length() ?: 0)) {
                    val attributes = data!!.optJSONObject(i)?.optJSONObject("attributes") ?: continue
                    val files = attributes.optJSONArray("files") ?: continue
                    for (j in 0 until files.length()) {
                        val file = files.optJSONObject(j) ?: continue
                        results += Result(
                            attributes.optString("language"),
                            attributes.optString("release").ifBlank { file.optString("file_name") },
                            file.getLong("file_id"),
                            attributes.optInt("download_count"),
                            attributes.optBoolean("moviehash_match"),
                            attributes.optBoolean("hearing_impaired"),
                            attributes.optBoolean("machine_translated"),
                        )
                    }
                }
                if (page >= json.optInt("total_pages", 1)) break
            }
            return results.distinctBy { it.fileId }
        }

        /** Asks for a temporary link to [fileId]; this counts against the daily quota. */
        @Throws(ApiException::class, IOException::class, URISyntaxException::class, JSONException::class)
        fun download(fileId: Long, session: Session?): Download {
            val json = call("POST", "${api(session)}/download", session,
                JSONObject().put("file_id", fileId).toString())
            return Download(json.getString("link"))
        }

        /** The bytes at a download link. */
        @Throws(ApiException::class, IOException::class, URISyntaxException::class)
        fun fetch(url: String): ByteArray {
            val connection = URI(url).toURL().openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                connection.setRequestProperty("User-Agent", USER_AGENT)
                val status = connection.responseCode
                if (status !in 200..299) throw ApiException("Subtitle download failed (HTTP $status).")
                return connection.inputStream.use { it.readBytes() }
            } finally {
                connection.disconnect()
            }
        }

        /** The session's API host, else the default one. */
        private fun api(session: Session?): String = session?.baseUrl?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { "https://" + it.substringAfter("://").substringBefore('/') + "/api/v1" } ?: BASE

        private fun call(method: String, url: String, session: Session?, body: String?): JSONObject {
            val headers = linkedMapOf("Api-Key" to apiKey, "User-Agent" to USER_AGENT, "Accept" to "application/json")
            if (body != null) headers["Content-Type"] = "application/json"
            session?.token?.takeIf { it.isNotEmpty() }?.let { headers["Authorization"] = "Bearer $it" }
            val response = transport.send(method, url, headers, body)
            if (response.status !in 200..299) {
                // The service explains itself in "message" or in an "errors" list.
                val json = runCatching { JSONObject(response.body) }.getOrNull()
                val message = json?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: json?.optJSONArray("errors")?.optString(0)?.takeIf { it.isNotBlank() }
                throw ApiException(message ?: "OpenSubtitles request failed (HTTP ${response.status}).")
            }
            return JSONObject(response.body)
        }
    }

    /**
     * The OpenSubtitles movie hash of an HTTP stream: the file size plus the 64-bit little-endian
     * sums of its first and last 64 KiB, as 16 hex digits. Read with two Range requests; null when
     * the server cannot serve ranges, the size is unknown or anything fails.
     */
    fun remoteHash(url: String): String? = runCatching {
        if (!StreamFormats.isHttpUrl(url)) return@runCatching null
        val (head, size) = range(url, 0) ?: return@runCatching null
        if (size < CHUNK) return@runCatching null
        val tail = range(url, size - CHUNK)?.first ?: return@runCatching null
        "%016x".format(size + sum(head) + sum(tail))
    }.getOrNull()

    /** 64 KiB from [from] and the file's total size from Content-Range; null unless answered with 206. */
    private fun range(url: String, from: Long): Pair<ByteArray, Long>? {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Range", "bytes=$from-${from + CHUNK - 1}")
            // A server that ignores Range would send the whole film.
            if (connection.responseCode != 206) return null
            val size = connection.getHeaderField("Content-Range")?.substringAfterLast('/')?.trim()
                ?.toLongOrNull() ?: return null
            val bytes = connection.inputStream.use { it.readBytes() }
            return if (bytes.size >= CHUNK) bytes.copyOf(CHUNK) to size else null
        } finally {
            connection.disconnect()
        }
    }

    /** Sum of 64-bit little-endian words, overflowing as the hash does. */
    private fun sum(bytes: ByteArray): Long {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var total = 0L
        while (buffer.remaining() >= 8) total += buffer.long
        return total
    }

    /**
     * A downloaded subtitle made ready to store: no byte-order mark, "\n" line ends, and without
     * the cues that advertise the service; the other cues are kept as they were.
     */
    fun cleanSubtitle(text: String): String {
        val normal = text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        return normal.split(Regex("\n[ \t]*\n")).map { it.trim('\n') }
            .filter { it.isNotBlank() && !AD.containsMatchIn(it) }
            .joinToString("\n\n", postfix = "\n")
    }
}
