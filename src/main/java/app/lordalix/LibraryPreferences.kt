/*
 * Persists per-scope library customizations in a private SharedPreferences file: favorite and
 * hidden channel keys, favorite groups and saved list orders. Each setter copies the current set,
 * edits it and writes it back with commit(), throwing IllegalStateException if the write fails.
 * channelKey builds the keys these sets hold, and sorted applies a stored order to any list
 * through a caller-supplied key function.
 */
package app.lordalix

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

class LibraryPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("library_preferences", Context.MODE_PRIVATE)

    fun channelKey(source: Source?, entry: Entry): String {
        // Xtream entries with a non-blank id are keyed by id, so a changed stream URL keeps their
        // state; every other entry is keyed by its URL.
        val stableId = if (source?.type == "xtream" && entry.id.isNotBlank()) {
            "id:${entry.id}"
        } else {
            "url:${entry.url}"
        }
        return AppSettings.sourceScope("$stableId")
    }

    fun favorites(scope: String): Set<String> =
        prefs.getStringSet("favorites_$scope", emptySet())!!.toSet()

    fun setFavorite(scope: String, key: String, enabled: Boolean) {
        val next = favorites(scope).toMutableSet()
        if (enabled) next += key else next -= key
        check(prefs.edit().putStringSet("favorites_$scope", next).commit()) {
            "Could not save favorites"
        }
    }

    fun hiddenChannels(scope: String): Set<String> =
        prefs.getStringSet("hidden_channels_$scope", emptySet())!!.toSet()

    fun setChannelHidden(scope: String, key: String, hidden: Boolean) {
        val next = hiddenChannels(scope).toMutableSet()
        if (hidden) next += key else next -= key
        check(prefs.edit().putStringSet("hidden_channels_$scope", next).commit()) {
            "Could not save hidden channels"
        }
    }

    fun favoriteGroups(scope: String): Set<String> =
        prefs.getStringSet("favorite_groups_$scope", emptySet())!!.toSet()

    fun setFavoriteGroup(scope: String, group: String, enabled: Boolean) {
        val next = favoriteGroups(scope).toMutableSet()
        if (enabled) next += group else next -= group
        check(prefs.edit().putStringSet("favorite_groups_$scope", next).commit()) {
            "Could not save favourite groups"
        }
    }

    /**
     * A missing key reads as an empty array, malformed JSON yields an empty list, and duplicate
     * keys keep only their first position.
     */
    fun order(scope: String, list: String): List<String> = runCatching {
        val array = JSONArray(prefs.getString("order_${scope}_$list", "[]"))
        (0 until array.length()).map { array.getString(it) }.distinct()
    }.getOrDefault(emptyList())

    fun saveOrder(scope: String, list: String, keys: List<String>) {
        // New keys go first, then previously stored keys in their old order: stored [a,b,c,d]
        // saved with keys [c,a] becomes [c,a,b,d].
        val merged = keys.distinct() + order(scope, list).filterNot(keys::contains)
        check(prefs.edit().putString("order_${scope}_$list", JSONArray(merged).toString()).commit()) {
            "Could not save order"
        }
    }

    fun <T> sorted(scope: String, list: String, items: List<T>, key: (T) -> String): List<T> {
        val ranks = order(scope, list).withIndex().associate { it.value to it.index }
        if (ranks.isEmpty()) return items
        // Unranked items sort last and keep their incoming order, since sortedBy is stable.
        return items.sortedBy { ranks[key(it)] ?: Int.MAX_VALUE }
    }
}
