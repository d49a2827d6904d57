package app.lordalix

import android.view.KeyEvent

/**
 * Android remote color-key policy. Key codes without a mapping yield no action.
 * Pinning keeps the selection inside its contiguous pinned-first or regular group.
 */
internal object RemoteColorKeys {
    /**
     * These are Android's programmable red, green, yellow and blue key codes.
     */
    const val RED = KeyEvent.KEYCODE_PROG_RED
    const val GREEN = KeyEvent.KEYCODE_PROG_GREEN
    const val YELLOW = KeyEvent.KEYCODE_PROG_YELLOW
    const val BLUE = KeyEvent.KEYCODE_PROG_BLUE
    val CODES = setOf(RED, GREEN, YELLOW, BLUE)

    enum class Action { MOVE, REFRESH, FAVORITES, SEARCH }

    fun action(keyCode: Int): Action? = when (keyCode) {
        RED -> Action.MOVE
        GREEN -> Action.REFRESH
        YELLOW -> Action.FAVORITES
        BLUE -> Action.SEARCH
        else -> null
    }

    fun target(
        keys: List<String>,
        from: Int,
        delta: Int,
        pinned: (String) -> Boolean = { false },
    ): Int {
        // An index outside the list is returned unchanged.
        if (from !in keys.indices) return from
        val pinnedCount = keys.count(pinned)
        // This assumes pinned keys come first. For example, with 3 pinned of 5, moving from 2 by
        // +1 stays at 2.
        val range = if (pinned(keys[from])) 0 until pinnedCount else pinnedCount until keys.size
        if (range.isEmpty()) return from
        return (from + delta).coerceIn(range.first, range.last)
    }
}
