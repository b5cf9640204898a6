package tv.belvavio.app.stream

import android.util.Log
import tv.belvavio.app.model.StreamLink
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Keeps opened [StreamSession]s warm so playback can start from an already
 * opened session.
 *
 * [warm] opens the session in the background; [take] hands it over. A session is
 * handed out once and is closed and evicted after [TTL_MS].
 *
 * [ready] and [inFlight] are only touched while holding this object's lock, since
 * callers and the worker threads use them concurrently.
 */
object SessionCache {

    private const val TTL_MS = 150_000L

    private class Entry(val session: StreamSession, val at: Long)

    private val ready = HashMap<String, Entry>()
    private val inFlight = HashSet<String>()

    private val worker: ExecutorService = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "gs-warm").apply { isDaemon = true }
    }

    /** Open [link] in the background so a later [take] is instant. No-op if already warmed or warming. */
    fun warm(link: StreamLink) {
        synchronized(this) {
            evictExpired()
            if (ready.containsKey(link.url) || link.url in inFlight) return
            // Marked under the same lock as the check, so two concurrent warm calls for one URL
            // open only one session.
            inFlight.add(link.url)
        }
        worker.execute {
            val start = System.currentTimeMillis()
            val session = runCatching { StreamSession.open(link) }.getOrNull()
            synchronized(this) {
                // Removed even on failure, so a later warm can retry the URL.
                inFlight.remove(link.url)
                // The timestamp is taken after opening, so the TTL counts from when the session
                // became ready.
                if (session != null) ready[link.url] = Entry(session, System.currentTimeMillis())
            }
            Log.i("BelvaVio", "warmed ${link.name} in ${System.currentTimeMillis() - start} ms: ${session != null}")
        }
    }

    /** Take a warmed session for [url], or null if it isn't ready / expired. */
    fun take(url: String): StreamSession? = synchronized(this) {
        evictExpired()
        // Removing hands the session over once; the caller then owns and closes it.
        ready.remove(url)?.session
    }

    private fun evictExpired() {
        val now = System.currentTimeMillis()
        // Expired sessions are closed only when warm or take runs.
        ready.entries.removeAll { (_, e) ->
            if (now - e.at > TTL_MS) { e.session.close(); true } else false
        }
    }
}
