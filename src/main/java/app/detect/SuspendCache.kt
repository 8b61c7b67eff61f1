package app.detect

import com.altatix.cache.MemoryPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * An in-memory cache whose values are loaded by suspending loaders run in [scope]; callers asking
 * for a key that is being loaded wait for that one load. [policy] bounds the entries and their age.
 */
class SuspendCache<K : Any, V>(
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
) {
    private class Entry<V>(val value: Deferred<V>, val loadedAt: Long)

    private val lock = Mutex()

    /** Least recently used first, so the eldest entry goes when the cache is full. */
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)

    /** The cached value of [key], or the one [loader] gives, cached from now on. */
    suspend fun getOrLoad(key: K, loader: suspend () -> V): V {
        val value = lock.withLock {
            val now = System.nanoTime()
            entries[key]?.takeIf { now - it.loadedAt < policy.expireAfter.toNanos() }?.value
                ?: scope.async { loader() }.also { loading ->
                    entries[key] = Entry(loading, now)
                    while (entries.size > policy.maxEntries) entries.remove(entries.keys.first())
                }
        }
        return value.await()
    }
}
