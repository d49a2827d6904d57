/*
 * Pure helpers for reordering key lists: move shifts one key, and mergeVisible writes a reordered
 * visible subset back into the full list.
 */
package app.lordalix

object ListMoves {
    fun move(keys: List<String>, from: Int, to: Int): List<String> {
        if (from !in keys.indices) return keys
        // Out-of-range targets clamp, so in [a,b,c,d] moving index 0 to 9 yields [b,c,d,a].
        val target = to.coerceIn(0, keys.lastIndex)
        if (target == from) return keys
        val next = keys.toMutableList()
        next.add(target, next.removeAt(from))
        return next
    }

    /** Reorders only the visible slots, so hidden entries keep their stored position. */
    fun mergeVisible(full: List<String>, visible: List<String>): List<String> {
        val uniqueVisible = visible.distinct()
        val visibleKeys = uniqueVisible.toHashSet()
        var nextVisible = 0
        return full.distinct().map { key ->
            if (key in visibleKeys && nextVisible < uniqueVisible.size) {
                // Each visible slot takes the next key in the new visible order: full [a,h,b,c]
                // with visible [c,a,b] becomes [c,h,a,b].
                uniqueVisible[nextVisible++]
            } else {
                key
            }
        }.let { merged ->
            buildList {
                addAll(merged)
                // Visible keys absent from full are appended at the end.
                while (nextVisible < uniqueVisible.size) add(uniqueVisible[nextVisible++])
            }
        }.distinct()
    }
}
