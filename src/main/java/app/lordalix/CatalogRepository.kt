/*
 * Caches entry lists per kind for one active source, with the total number of cached entries
 * capped at maxEntries and least-recently-used kinds evicted first. Every activate, invalidate or
 * deactivate bumps a generation counter and empties the cache. Callers take a token from one of
 * these calls or from token() and pass it to cached, load and prefetch, which return nothing once
 * the token no longer matches. load reads the source under the lock, runs the loader outside it,
 * then checks the token again before storing.
 */
package app.lordalix

/**
 * Size-bounded catalog cache. Loads run outside the lock; tokens make stale or
 * superseded source completions harmless.
 */
class CatalogRepository(
    private val loader: (Source, String) -> List<Entry> = { source, kind -> Catalog(source).entries(kind) },
    private val maxEntries: Int = 20_000
) {
    init { require(maxEntries >= 0) }

    data class PrefetchResult(
        val loaded: Set<String>,
        val failed: Set<String>,
        val stale: Boolean
    )

    private val lock = Any()
    // Access order is on, so each get moves a kind to the end and the first entry is the least
    // recently used.
    private val cache = LinkedHashMap<String, List<Entry>>(4, 0.75f, true)
    private var generation = 0L
    private var source: Source? = null
    // Sum of the sizes of all cached lists, kept in step by clearLocked and load.
    private var entryCount = 0

    fun token(): Long = synchronized(lock) { generation }

    fun activate(source: Source): Long = synchronized(lock) {
        this.source = source
        clearLocked()
    }

    fun invalidate(): Long = synchronized(lock) { clearLocked() }

    fun deactivate(): Long = synchronized(lock) {
        source = null
        clearLocked()
    }

    // The caller must hold the lock; bumping generation makes every token handed out earlier
    // stale.
    private fun clearLocked(): Long {
        generation += 1
        cache.clear()
        entryCount = 0
        return generation
    }

    fun cached(kind: String, token: Long): List<Entry>? = synchronized(lock) {
        require(kind in KINDS)
        if (token != generation) null else cache[kind]?.toList()
    }

    // An interrupt is not an ordinary fetch failure: it yields null instead of
    // throwing or publishing a result.
    fun load(kind: String, token: Long): List<Entry>? {
        require(kind in KINDS)
        if (Thread.currentThread().isInterrupted) return null
        val source = synchronized(lock) {
            if (token != generation) return null
            // This get also refreshes the kind's place in the LRU order.
            cache[kind]?.let { return it.toList() }
            this.source ?: return null
        }

        val loaded = try {
            loader(source, kind).toList()
        } catch (e: Exception) {
            if (e is InterruptedException) {
                Thread.currentThread().interrupt()
                return null
            }
            // A failure that happens after the token went stale, or while the thread is
            // interrupted, is reported as null rather than rethrown.
            if (Thread.currentThread().isInterrupted ||
                synchronized(lock) { token != generation }
            ) return null
            throw e
        }

        return synchronized(lock) {
            if (token != generation || Thread.currentThread().isInterrupted) return null
            // With maxEntries 100 and live 60 then movie 30 cached, loading series 50 gives
            // 90+50>100, so live is evicted (30+50=80). Oversized lists, or any list when
            // maxEntries is 0, are returned but not cached.
            if (maxEntries > 0 && loaded.size <= maxEntries) {
                cache.remove(kind)?.let { entryCount -= it.size }
                // Evict least-recently-used buckets until the fresh catalog fits the budget.
                while (cache.isNotEmpty() && entryCount + loaded.size > maxEntries) {
                    val oldest = cache.entries.first()
                    entryCount -= oldest.value.size
                    cache.remove(oldest.key)
                }
                cache[kind] = loaded
                entryCount += loaded.size
            }
            loaded.toList()
        }
    }

    // M3U sources prefetch only live; other sources prefetch every kind in order.
    fun prefetch(token: Long): PrefetchResult {
        val loaded = LinkedHashSet<String>()
        val failed = LinkedHashSet<String>()
        val kinds = synchronized(lock) {
            val source = if (token == generation) this.source else null
            if (source == null) return PrefetchResult(loaded, failed, true)
            if (source.type == "m3u") listOf("live") else KINDS
        }
        for (kind in kinds) {
            try {
                // null means a stale token, an interrupt or no source, so prefetch stops; an
                // exception only marks that kind as failed.
                if (load(kind, token) == null) return PrefetchResult(loaded, failed, true)
                loaded += kind
            } catch (_: Exception) {
                failed += kind
            }
        }
        // The token may have gone stale after the last load.
        val stale = synchronized(lock) { token != generation }
        return PrefetchResult(loaded, failed, stale)
    }

    companion object {
        private val KINDS = listOf("live", "movie", "series")
    }
}
