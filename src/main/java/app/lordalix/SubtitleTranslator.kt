package app.lordalix

import java.io.IOException
import java.net.URISyntaxException
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Translates SRT subtitles with the Anthropic Messages API, using the caller's own key.
 *
 * Cue timings are preserved exactly: only the text lines are sent and replaced, so the
 * translated track stays in sync with the video.
 */
object SubtitleTranslator {

    const val ENDPOINT = "https://api.anthropic.com/v1/messages"
    const val DEFAULT_MODEL = "claude-haiku-5-5"
    private const val BATCH = 60

    /** Target language code → display name used in the prompt. */
    val TARGETS: LinkedHashMap<String, String> = linkedMapOf(
        "ku" to "Kurdish (Kurmanji, Latin script)",
        "ckb" to "Kurdish (Sorani, Arabic script)",
        "en" to "English",
        "fi" to "Finnish",
        "sv" to "Swedish",
        "ar" to "Arabic",
        "fa" to "Persian (Iran)",
        "tr" to "Turkish",
        "de" to "German",
        "fr" to "French",
        "es" to "Spanish",
        "it" to "Italian",
        "nl" to "Dutch",
        "no" to "Norwegian",
        "da" to "Danish",
        "pl" to "Polish",
        "ru" to "Russian",
        "uk" to "Ukrainian",
    )

    /** One subtitle cue: a number line, a timing line, and one to a few text lines. */
    data class Cue(val index: String, val timing: String, val text: String)

    data class Outcome(val srt: String, val translated: Int, val total: Int)

    /** Sends a request body and returns the response. */
    fun interface Sender {
        @Throws(OpenSubtitles.ApiException::class, IOException::class, URISyntaxException::class)
        fun send(body: String): OpenSubtitles.Response
    }

    // ---- pure helpers ----------------------------------------------------------------

    fun parseSrt(raw: String): List<Cue> {
        val text = raw.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        val cues = ArrayList<Cue>()
        for (block in text.split(Regex("\n[ \t]*\n"))) {
            val lines = block.trim(*charArrayOf('\n', ' ', '\t')).split(*charArrayOf('\n')).filter { it.isNotEmpty() }
            val t = lines.indexOfFirst { it.contains("-->") }
            if (t < 0) continue
            val idx = if (t > 0) lines[t - 1].trim() else (cues.size + 1).toString()
            cues.add(Cue(idx, lines[t].trim(), lines.drop(t + 1).joinToString("\n").trim()))
        }
        return cues
    }

    fun writeSrt(cues: List<Cue>): String {
        val sb = StringBuilder()
        cues.forEachIndexed { i, cue ->
            sb.append(i + 1).append('\n').append(cue.timing).append('\n').append(cue.text).append("\n\n")
        }
        return sb.toString()
    }

    /** Real [Sender] that posts to the Anthropic endpoint. */
    fun anthropicSender(
        apiKey: String,
        transport: OpenSubtitles.Transport = OpenSubtitles.httpTransport,
    ): Sender = Sender { body ->
        transport.send(
            "POST", ENDPOINT,
            mapOf(
                "x-api-key" to apiKey,
                "anthropic-version" to "2023-06-01",
                "content-type" to "application/json",
                "User-Agent" to "LORDALIX v${BuildConfig.VERSION_NAME}",
            ),
            body,
        )
    }

    // ---- request / response ----------------------------------------------------------

    @Throws(JSONException::class)
    internal fun requestBody(model: String, lines: List<String>, target: String, title: String): String {
        val lang = TARGETS[target] ?: target
        val system = "You translate film and TV subtitles into $lang. You receive a JSON array " +
            "of subtitle lines in order. Reply with ONLY a JSON array of strings: exactly one " +
            "translation per input line, same order, same count. Keep line breaks (\\n), " +
            "formatting tags such as <i></i> and music notes. Keep names. Use natural, short " +
            "spoken language suitable for subtitles. Do not add notes or explanations."
        val user = (if (title.isNotBlank()) "Title: $title\n" else "") + JSONArray(lines).toString()
        return JSONObject()
            .put("model", model)
            .put("max_tokens", 16000)
            .put("system", system)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", user)))
            .toString()
    }

    /** Extracts the translated array from a Messages-API reply. `null` if the reply does
     *  not contain a parseable array of exactly [expected] items. */
    internal fun parseReply(responseBody: String, expected: Int): List<String>? = runCatching {
        val content = JSONObject(responseBody).getJSONArray("content")
        val text = (0 until content.length()).mapNotNull { content.optJSONObject(it) }
            .filter { it.optString("type") == "text" }.joinToString("") { it.optString("text") }
        val start = text.indexOf('[')
        val end = text.lastIndexOf(']')
        if (start < 0 || end <= start) return@runCatching null
        val arr = JSONArray(text.substring(start, end + 1))
        if (arr.length() != expected) return@runCatching null
        (0 until arr.length()).map { arr.optString(it) }
    }.getOrNull()

    // ---- orchestration ---------------------------------------------------------------

    private fun errorMessage(r: OpenSubtitles.Response): String {
        val fromBody = runCatching { JSONObject(r.body).getJSONObject("error").getString("message") }.getOrNull()
        return when (r.status) {
            401 -> "The AI translation key was rejected. Check it under Subtitles → Account."
            429, 529 -> "The AI service is busy. Try again in a moment."
            else -> fromBody ?: "AI translation failed (HTTP ${r.status})."
        }
    }

    /** Translates [srt] into [target], returning a new SRT built from the original
     *  timings. [progress] is called with (cuesDone, totalCues). Throws
     *  [OpenSubtitles.ApiException] if everything failed; partial batch failures keep
     *  the original lines. */
    fun translate(
        srt: String,
        target: String,
        title: String,
        sender: Sender,
        model: String = DEFAULT_MODEL,
        parallel: Int = 3,
        progress: (Int, Int) -> Unit = { _, _ -> },
        cancelled: () -> Boolean = { false },
    ): Outcome {
        val cues = parseSrt(srt)
        if (cues.isEmpty()) throw OpenSubtitles.ApiException("The subtitle file has no readable lines.")

        val chunks = cues.indices.chunked(BATCH)
        val done = AtomicInteger(0)
        val ok = AtomicInteger(0)
        // Keep the first failure reason so a totally failed run reports it instead of
        // a generic "failed".
        var lastError: String? = null

        val pool = Executors.newFixedThreadPool(parallel.coerceIn(1, 4))
        try {
            val futures = chunks.map { chunk ->
                pool.submit(Callable<List<String>?> {
                    if (cancelled()) return@Callable null
                    val input = chunk.map { cues[it].text }
                    var result: List<String>? = null
                    var stop = false
                    repeat(3) { attempt ->
                        if (cancelled() || result != null || stop) return@repeat
                        val resp = runCatching { sender.send(requestBody(model, input, target, title)) }.getOrNull()
                            ?: return@repeat // network error — retry
                        if (resp.status in 200..299) {
                            result = parseReply(resp.body, input.size)
                        } else {
                            // Non-2xx: remember the reason; stop on 400, 401, 403 and 404,
                            // which won't change on retry, otherwise back off and retry.
                            synchronized(this) { if (lastError == null) lastError = errorMessage(resp) }
                            if (resp.status in listOf(400, 401, 403, 404)) {
                                stop = true
                                return@repeat
                            }
                            Thread.sleep(1500L * (attempt + 1))
                        }
                    }
                    progress(done.addAndGet(chunk.size), cues.size)
                    result?.also { ok.addAndGet(chunk.size) }
                })
            }
            val results = futures.map { it.get() }
            if (cancelled()) throw OpenSubtitles.ApiException("Translation cancelled.")
            if (ok.get() == 0) throw OpenSubtitles.ApiException(lastError ?: "AI translation failed.")

            val out = cues.toMutableList()
            chunks.forEachIndexed { ci, chunk ->
                results[ci]?.forEachIndexed { j, translated ->
                    val cueIndex = chunk[j]
                    out[cueIndex] = out[cueIndex].copy(text = translated.ifBlank { out[cueIndex].text })
                }
            }
            return Outcome(writeSrt(out), ok.get(), cues.size)
        } finally {
            pool.shutdownNow()
        }
    }
}
