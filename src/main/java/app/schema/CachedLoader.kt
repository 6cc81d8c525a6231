package app.schema

import com.altatix.cache.MemoryPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Loads a value once per key and keeps it within [policy]. A load runs in [scope] and is shared by
 * the callers that ask for the same key meanwhile; [weigher] gives an entry's weight for
 * [MemoryPolicy.maxWeight].
 */
class CachedLoader<K : Any, V : Any>(
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
    private val weigher: ((V) -> Long)? = null,
) {
    private class Entry<V>(val value: V, val weight: Long, val written: Long, var read: Long)

    // Access order: the eldest entry is the least recently used.
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)
    private val loading = HashMap<K, Deferred<V>>()
    private var totalWeight = 0L

    /** The kept value of [key], or the value of [loader], kept from then on. */
    suspend fun load(key: K, loader: suspend () -> V): V {
        val pending = synchronized(this) {
            kept(key)?.let { return it }
            loading.getOrPut(key) { scope.async { loader() } }
        }
        try {
            val value = pending.await()
            synchronized(this) { if (loading[key] === pending) keep(key, value) }
            return value
        } finally {
            synchronized(this) { if (loading[key] === pending) loading.remove(key) }
        }
    }

    private fun kept(key: K): V? {
        val entry = entries[key] ?: return null
        val now = System.nanoTime()
        val expired = policy.ttl?.let { now - entry.written > it.toNanos() } == true ||
            policy.idleTtl?.let { now - entry.read > it.toNanos() } == true
        if (expired) {
            drop(key)
            return null
        }
        entry.read = now
        return entry.value
    }

    private fun keep(key: K, value: V) {
        drop(key)
        val now = System.nanoTime()
        val entry = Entry(value, weigher?.invoke(value) ?: 0L, now, now)
        entries[key] = entry
        totalWeight += entry.weight
        val maxWeight = policy.maxWeight ?: Long.MAX_VALUE
        while (entries.isNotEmpty() && (entries.size > policy.maxEntries || totalWeight > maxWeight)) {
            drop(entries.keys.first())
        }
    }

    private fun drop(key: K) {
        entries.remove(key)?.let { totalWeight -= it.weight }
    }
}
