package app.lordalix

import java.util.Locale

/** Formats a millisecond time as h:mm:ss or mm:ss. */
object PlayerTime {
    fun format(ms: Long): String {
        // Long.MIN_VALUE + 1 marks an unset time
        if (ms < 0 || ms == Long.MIN_VALUE + 1) return "--:--"
        // For example, 3,725,000 ms formats as 1:02:05, and 65,000 ms formats as 01:05.
        val total = ms / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(Locale.ROOT, h, m, s)
        else "%02d:%02d".format(Locale.ROOT, m, s)
    }
}
