/*
 * Downloads upcoming segment URLs on a three-thread pool and keeps at most ten pending. On request
 * it hands the player a finished or in-flight result, or downloads directly if none is pending.
 * ahead and get share the pending map and the served set under the instance lock. shutdown cancels
 * all pending downloads and stops the pool.
 */
package tv.belvavio.app.stream

import android.util.Log
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/** Downloads upcoming segments in the background so the player can take them when it asks. */
class Prefetcher(private val download: (String) -> ByteArray) {
    private val pool: ExecutorService = Executors.newFixedThreadPool(3)
    private val pending = LinkedHashMap<String, Future<ByteArray>>()
    private val served = LinkedHashSet<String>()
    private val maxPending = 10

    fun ahead(segments: List<String>, count: Int) {
        synchronized(this) {
            // Only the last count URLs are queued. URLs already pending or already served are
            // skipped, so repeated playlist refreshes do not download them again.
            for (uri in segments.takeLast(count)) {
                if (uri in pending || uri in served) continue
                pending[uri] = pool.submit(Callable { download(uri) })
            }
            // Insertion order puts the oldest requests first, so those are cancelled.
            while (pending.size > maxPending) {
                val oldest = pending.keys.first()
                pending.remove(oldest)?.cancel(true)
            }
        }
    }

    fun get(url: String): ByteArray {
        val future = synchronized(this) {
            served += url
            // Only the 200 most recent URLs are remembered as served.
            while (served.size > 200) served.remove(served.first())
            if (url in pending) {
                // Drop everything queued before the requested segment.
                val stale = pending.keys.takeWhile { it != url }
                stale.forEach { pending.remove(it)?.cancel(true) }
            }
            pending.remove(url)
        }
        if (future != null) {
            val started = System.nanoTime()
            try {
                // A timeout, cancellation or download failure is swallowed and falls through to a
                // direct download.
                val data = future.get(60, TimeUnit.SECONDS)
                val waitedMs = (System.nanoTime() - started) / 1_000_000
                Log.i("BelvaVio", if (waitedMs > 5) "player waited $waitedMs ms for prefetched segment" else "segment ready from prefetch")
                return data
            } catch (_: Exception) {
            }
        }
        Log.i("BelvaVio", "segment not prefetched, fetching now")
        return download(url)
    }

    fun shutdown() {
        synchronized(this) {
            pending.values.forEach { it.cancel(true) }
            pending.clear()
        }
        pool.shutdownNow()
    }
}
