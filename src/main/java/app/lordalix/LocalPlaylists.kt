package app.lordalix

import org.json.JSONArray
import org.json.JSONObject

// The stored list of local playlists plus the one remembered direct
// source, both kept in the Vault.
//
// `list()` returns null when either stored value is Unavailable, and
// `remember/replace/remove` then return false instead of writing, so a
// mutation never overwrites entries it could not read.
// Raw "localSources" values that exist but don't parse are kept under
// "localSources.damaged" (first damage wins) before being treated as
// empty. The key names ("localSources", "directSource",
// "playlistCounter") are the stored data's names.
class LocalPlaylists(

    private val vault: Vault,

    // Identity of a source, used to drop duplicates and find entries.
    private val key: (Source) -> String,
) {
    // Stored entries, direct source last, without duplicates. Returns
    // null when either stored value is Unavailable.
    fun list(): List<Source>? {
        val readLocal = vault.read("localSources")
        val readDirect = vault.read("directSource")
        // Either value being Unavailable aborts, and mutations then return false, but Missing is a
        // normal empty state.
        if (readLocal is VaultRead.Unavailable || readDirect is VaultRead.Unavailable) return null
        // Corrupt data is not silently dropped: the damaged raw value is
        // preserved under a diagnostic key (first damage wins) before the
        // read proceeds with an empty list.
        val array = (readLocal as? VaultRead.Value)?.text?.let { raw ->
            runCatching { JSONArray(raw) }.getOrElse {
                if (vault.read("localSources.damaged") is VaultRead.Missing) {
                    vault.put("localSources.damaged", raw)
                }
                JSONArray()
            }
        } ?: JSONArray()
        // Entries are parsed one by one, so a single bad entry is skipped and the rest survive.
        val local = (0 until array.length()).mapNotNull { i ->
            runCatching { Source.from(array.getJSONObject(i)) }.getOrNull()
        }
        val direct = (readDirect as? VaultRead.Value)?.text
            ?.let { runCatching { Source.from(JSONObject(it)) }.getOrNull() }
        // Local entries come first, so a direct source already in the list keeps its place.
        // distinctBy keeps the first copy, and the list is capped at MAX.
        return (local + listOfNotNull(direct)).distinctBy(key).take(MAX)
    }

    // Puts `s` at the front of the stored list.
    fun remember(s: Source): Boolean {
        val entries = list() ?: return false
        // New entry goes first, so write's distinctBy drops its older copy. At MAX, the last entry
        // falls off.
        if (!write(listOf(s) + entries)) return false
        // When the name carries a playlist number, bump the shared
        // counter so future playlists don't reuse that number.
        PlaylistNames.number(s.name)?.let { used ->
            val read = vault.read("playlistCounter")
            // Missing or non-numeric counter text counts as 0. An unreadable counter is left
            // alone.
            if (read !is VaultRead.Unavailable) {
                val current = read as? VaultRead.Value
                val q = current?.text?.toIntOrNull() ?: 0
                // The counter only moves up. For example, a counter at 7 ignores a name numbered
                // 3.
                if (used > q) vault.put("playlistCounter", used.toString())
            }
        }
        return true
    }

    // Swap an edited source in — in place at its old position when it is
    // still present, inserted at the front when it is gone.
    fun replace(old: Source, updated: Source): Boolean {
        val entries = list()?.toMutableList() ?: return false
        val index = entries.indexOfFirst { key(it) == key(old) }
        if (index >= 0) entries[index] = updated else entries.add(0, updated)
        // The remembered direct source follows the edit when it was `old`.
        val hadLegacy = legacyMatches(old)
        // The direct source changes only after the list write succeeds, so a failed write changes
        // neither.
        if (!write(entries)) return false
        if (hadLegacy) vault.put("directSource", updated.json().toString())
        return true
    }

    fun remove(s: Source): Boolean {
        val entries = list() ?: return false
        // A removed source that is also the remembered direct source
        // drops that record too, or the next list() would re-show it.
        val hadLegacy = legacyMatches(s)
        if (!write(entries.filterNot { key(it) == key(s) })) return false
        if (hadLegacy) vault.remove("directSource")
        return true
    }

    /**
     * Deduplicates and caps itself, so callers may pass duplicates or more than MAX entries.
     */
    fun write(list: List<Source>): Boolean {
        val array = JSONArray()
        list.distinctBy(key).take(MAX).forEach { array.put(it.json()) }
        return vault.put("localSources", array.toString())
    }

    /**
     * False when the direct source is missing, unreadable or unparsable.
     */
    private fun legacyMatches(s: Source): Boolean {
        val read = vault.read("directSource")
        val raw = (read as? VaultRead.Value)?.text ?: return false
        val known = runCatching { Source.from(JSONObject(raw)) }.getOrNull() ?: return false
        return key(known) == key(s)
    }

    companion object {
        // Most entries kept in the list.
        const val MAX = 20
    }
}
