/*
 * Maps the current time onto a 0 to 1,000 scale; for example, start 100, end 200 and now 150 give
 * 500, and an empty or inverted range gives 0.
 */
package app.lordalix

object LiveEpgProgress {
    fun value(now: Long, start: Long, end: Long): Int = if (end <= start) {
        0
    } else {
        (((now - start.toDouble()) / (end - start.toDouble())) * 1_000.0).coerceIn(0.0, 1_000.0).toInt()
    }
}
