/*
 * Builds channel, movie, series and episode lists for a source, either from an M3U playlist or
 * from a player_api.php endpoint that takes the username and password in the query string.
 * entries() picks the path from source.type. For API sources it fetches the category list first,
 * then streams the item array through parseStreamEntries, and entry() maps each row using category
 * names and positions. Series info responses are reshaped by parseSeriesEpisodes into a
 * season-keyed object before parseEpisodes turns them into playable episode entries.
 */
package app.lordalix

import android.util.JsonReader
import android.util.JsonToken
import org.json.JSONArray
import org.json.JSONObject
import java.io.InterruptedIOException
import java.io.Reader
import java.net.URLEncoder

/**
 * liveFormat is checked in init and used for every live entry URL. When playlistDocument is given,
 * it replaces playlistText for M3U sources.
 */
class Catalog(private val source: Source, private val liveFormat: String = "ts", private val playlistText: (String) -> String = { Net.text(it) }, private val playlistDocument: ((String) -> PlaylistDocument)? = null) {
    init { require(liveFormat in setOf("ts", "m3u8")) { "Unsupported live output format" } }
    // URLEncoder writes spaces as "+", which would be a literal plus inside a path segment, so
    // they become %20. For example, "my user" becomes "my%20user". A real "+" is already %2B, so
    // the replace leaves it alone.
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    private fun api(action: String) = "${source.server.trimEnd('/')}/player_api.php?username=${enc(source.username)}&password=${enc(source.password)}&action=$action"
    // For example, kind "movie", id "42" and ext "mkv" give server/movie/user/pass/42.mkv, with
    // every variable segment encoded.
    private fun stream(kind: String, id: String, ext: String) =
        "${source.server.trimEnd('/')}/$kind/${enc(source.username)}/${enc(source.password)}/${enc(id)}.${enc(ext)}"
    // The format is chosen per call and is independent of the constructor's liveFormat, but it is
    // limited to the same two values.
    fun liveUrl(id: String, format: String): String {
        require(format in setOf("ts", "m3u8"))
        return stream("live", id, format)
    }
    // Returns an empty string when the key is missing, not a string, blank, or the literal text
    // "null".
    private fun container(row: JSONObject) =
        (row.opt("container_extension") as? String)?.trim()?.takeUnless { it.isEmpty() || it == "null" }.orEmpty()

    fun entries(kind: String): List<Entry> {
        if (source.type == "m3u") {
            // M3U sources only ever yield live entries, so other kinds are rejected before any
            // network access.
            require(kind == "live") { "This M3U source supplies Live TV. Use Xtream for a structured movie/series library." }
            require(StreamFormats.isStreamUrl(source.server) || source.server.startsWith("content://")) { "Use a playlist URL or select a local playlist file" }
            // A URL that already points at media becomes a single entry, and no fetch happens.
            if (StreamFormats.isDirectMedia(source.server))
                return listOf(Entry("direct-stream", source.name, "Other", source.server, channelNumber = "1", mimeType = StreamFormats.mimeType(source.server).orEmpty()))
            val document = playlistDocument?.invoke(source.server) ?: PlaylistDocument(playlistText(source.server), source.server)
            return parsePlaylist(document.raw, document.baseUrl)
        }
        // Any kind other than "movie" or "series" is treated as live.
        val caction = if (kind == "movie") "get_vod_categories" else if (kind == "series") "get_series_categories" else "get_live_categories"
        val categories = JSONArray(Net.text(api(caction)))
        val saction = if (kind == "movie") "get_vod_streams" else if (kind == "series") "get_series" else "get_live_streams"
        // Categories are loaded first because parsing each row needs their names and positions.
        // The item list is read as a stream rather than built as a whole JSONArray.
        return HttpText.read(api(saction), allowCleartext = true) { reader -> parseStreamEntries(kind, categories, reader) }
    }

    internal fun parseEntries(kind: String, categories: JSONArray, data: JSONArray): List<Entry> {
        // If a category id appears more than once, the later name and position win.
        val names = buildMap { for (i in 0 until categories.length()) { val category = categories.getJSONObject(i); put(category.optString("category_id"), category.optString("category_name", "Other").ifBlank { "Other" }) } }
        val categoryOrder = buildMap { for (i in 0 until categories.length()) put(categories.getJSONObject(i).optString("category_id"), i) }
        return List(data.length()) { i -> data.getJSONObject(i).let { entry(kind, it, i, names, categoryOrder) } }
    }

    // Series rows get no URL because their episodes are fetched separately. A missing or "null"
    // num falls back to the 1-based row position, and an unknown category sorts last through
    // Int.MAX_VALUE.
    private fun entry(kind: String, j: JSONObject, i: Int, names: Map<String, String>, categoryOrder: Map<String, Int>): Entry {
        val id = j.optString(if (kind == "series") "series_id" else "stream_id")
        return Entry(
            id = id,
            name = j.optString("name", "Untitled"),
            group = names[j.optString("category_id")] ?: "Other",
            url = if (kind == "series") "" else stream(kind, id, if (kind == "live") liveFormat else container(j)),
            series = kind == "series",
            channelNumber = j.optString("num").takeIf { it.isNotBlank() && it != "null" } ?: (i + 1).toString(),
            categoryOrder = categoryOrder[j.optString("category_id")] ?: Int.MAX_VALUE,
            artwork = j.opt(if (kind == "series") "cover" else "stream_icon") as? String ?: "",
            epgId = j.optString("epg_channel_id").takeUnless { it == "null" }.orEmpty(),
        )
    }

    internal fun parseStreamEntries(kind: String, categories: JSONArray, input: Reader): List<Entry> {
        val names = buildMap { for (i in 0 until categories.length()) { val category = categories.getJSONObject(i); put(category.optString("category_id"), category.optString("category_name", "Other").ifBlank { "Other" }) } }
        val categoryOrder = buildMap { for (i in 0 until categories.length()) put(categories.getJSONObject(i).optString("category_id"), i) }
        val entries = mutableListOf<Entry>()
        // Only scalar values of these keys are kept; everything else is skipped while streaming.
        val entryKeys = setOf("stream_id", "series_id", "name", "category_id", "container_extension", "num", "cover", "stream_icon", "epg_channel_id")
        val reader = JsonReader(input).apply { beginArray() }
        while (reader.hasNext()) {
            // The check runs once per row, so a cancelled thread stops within one object rather
            // than after the whole list.
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Catalog loading cancelled")
            val row = JSONObject()
            reader.beginObject()
            while (reader.hasNext()) {
                val key = reader.nextName()
                // Numbers are read as strings, so stream_id 1234 is stored as "1234". Nulls,
                // booleans, objects and arrays are skipped, so those keys fall back to entry()'s
                // defaults.
                if (key in entryKeys && reader.peek() in setOf(JsonToken.STRING, JsonToken.NUMBER)) row.put(key, reader.nextString())
                else reader.skipValue()
            }
            reader.endObject()
            entries += entry(kind, row, entries.size, names, categoryOrder)
        }
        reader.endArray()
        // Any content after the closing bracket makes the response invalid.
        require(reader.peek() == JsonToken.END_DOCUMENT) { "Invalid catalog response" }
        return entries
    }
    internal fun parsePlaylist(raw: String, baseUrl: String = source.server): List<Entry> {
        // When the fetched text is itself an HLS playlist, the whole source is played as one
        // stream instead of being split into channels.
        if (PlaylistParser.isHls(raw)) return listOf(Entry("", source.name, "Other", source.server, channelNumber = "1", mimeType = "application/x-mpegURL"))
        return PlaylistParser.parse(raw, baseUrl)
    }



    fun details(entry: Entry): VodDetails {
        val action = if (entry.series) "get_series_info" else "get_vod_info"
        val id = if (entry.series) "series_id" else "vod_id"
        return VodDetails.parse(Net.json(api(action) + "&$id=" + enc(entry.id)))
    }

    fun episodes(id: String): List<Entry> =
        parseSeriesEpisodes(Net.json(api("get_series_info") + "&series_id=" + enc(id)))

    fun seriesDetails(entry: Entry): SeriesData {
        val info = Net.json(api("get_series_info") + "&series_id=" + enc(entry.id))
        return SeriesData(VodDetails.parse(info), parseSeriesEpisodes(info), EpisodeMeta.parse(info))
    }

    internal fun parseSeriesEpisodes(root: JSONObject): List<Entry> {
        // An object keyed by season number is used as-is.
        val byId = root.optJSONObject("episodes")
        if (byId != null) return parseEpisodes(byId)
        // Some servers send episodes as an array of seasons; regroup them by season number.
        val seasons = root.optJSONArray("episodes") ?: return emptyList()
        val bySeason = JSONObject()
        for (seasonIndex in 0 until seasons.length()) {
            val season = seasons.optJSONArray(seasonIndex) ?: continue
            if (season.length() == 0) continue
            // The season number comes from the first episode's "season" field if it is an integer,
            // otherwise from the 1-based array position. Arrays that share a number are merged
            // into one season.
            val number = season.optJSONObject(0)?.opt("season")?.toString()?.trim()
                ?.takeIf { it.toIntOrNull() != null } ?: (seasonIndex + 1).toString()
            val target = bySeason.optJSONArray(number) ?: JSONArray().also { bySeason.put(number, it) }
            for (episodeIndex in 0 until season.length()) target.put(season.opt(episodeIndex))
        }
        return parseEpisodes(bySeason)
    }

    internal fun parseEpisodes(episodes: JSONObject): List<Entry> =
        episodes.keys().asSequence().toList().sortedBy { it.toIntOrNull() ?: 0 }.flatMap { season ->
            val items = episodes.optJSONArray(season) ?: return@flatMap emptyList<Entry>()
            (0 until items.length()).mapNotNull { i ->
                val item = items.optJSONObject(i) ?: return@mapNotNull null
                val id = item.opt("id")?.toString()?.trim()?.takeIf { it.isNotEmpty() && it != "null" } ?: return@mapNotNull null
                // A missing or non-integer episode_num falls back to the item's 1-based position,
                // so item 3 becomes "3".
                val number = item.opt("episode_num")?.toString()?.trim()?.takeIf { it.toIntOrNull() != null } ?: (i + 1).toString()
                val cover = item.optJSONObject("info")?.opt("movie_image") as? String
                // Artwork is kept only if it is an absolute http or https URL; anything else
                // becomes an empty string.
                Entry(id, item.optString("title", "Episode ${i + 1}"), "Season $season", stream("series", id, container(item)), channelNumber = number, artwork = cover?.trim()?.takeIf { it.startsWith("http://") || it.startsWith("https://") }.orEmpty())
            }.sortedBy { it.channelNumber.toIntOrNull() ?: Int.MAX_VALUE }
        }

    companion object {
        /**
         * Parses playlist text without a Catalog or source, leaving base-URL handling to
         * PlaylistParser's default.
         */
        fun parseM3u(raw: String): List<Entry> = PlaylistParser.parse(raw)
    }
}
