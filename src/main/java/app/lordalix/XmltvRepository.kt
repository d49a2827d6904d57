/*
 * Caches the last loaded XMLTV index with its URL and reuses it for that URL for an hour unless
 * forced. The loader runs outside the lock, and clear() bumps a generation counter so get() won't
 * cache a load that began before a clear.
 */
package app.lordalix

import android.os.SystemClock

class XmltvRepository(private val loader: (String) -> XmltvGuide.Index) {
    private val lock = Any()
    private var generation = 0L
    private var location: String? = null
    private var index: XmltvGuide.Index? = null
    private var loaded = 0L

    fun clear() = synchronized(lock) {
        generation++
        location = null
        index = null
        loaded = 0L
    }

    fun get(url: String, force: Boolean = false): XmltvGuide.Index {
        val now = SystemClock.elapsedRealtime()
        val requestGeneration: Long
        synchronized(lock) {
            // elapsedRealtime is monotonic, so changes to the wall clock neither extend nor
            // shorten the hour of reuse.
            if (!force && url == location && now - loaded < TTL) index?.let { return it }
            requestGeneration = generation
        }
        val loadedIndex = loader(url)
        synchronized(lock) {
            // A clear() during loading invalidates this result for the cache.
            if (requestGeneration == generation) {
                location = url
                index = loadedIndex
                loaded = SystemClock.elapsedRealtime()
            }
        }
        // The caller always gets the fresh load, even when a clear() kept it out of the cache.
        return loadedIndex
    }

    private companion object {
        const val TTL = 60 * 60_000L
    }
}
