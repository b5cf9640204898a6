package tv.belvavio.app.stream

import android.net.Uri
import android.util.Log
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import tv.belvavio.app.data.Twitch
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.StreamLink
import tv.belvavio.app.net.scan
import tv.belvavio.app.sources.BuffStreams
import tv.belvavio.app.sources.CdnLive
import tv.belvavio.app.sources.Plex
import tv.belvavio.app.sources.SamsungTv
import tv.belvavio.app.sources.StreamFree

/**
 * One playing stream. Serves the player freshly rewritten playlists, fetches
 * segments through a prefetcher, and re-resolves upstream when a playlist fetch
 * fails, swapping in the fresh mapping without the player noticing.
 */
class StreamSession(
    val link: StreamLink,
    initial: Resolved,
    private val reresolve: () -> Resolved,
    val refreshEveryMs: Long?,
    val targetDurationMs: Long,  // segment duration the stream was opened with
    private val ads: TwitchAds? = null,  // Twitch only
    private val liveTarget: Long? = null,
) {
    companion object {
        /** Segments fetched ahead of the player. */
        private const val PREFETCH = 3

        /** How far behind the live edge a Twitch stream plays. */
        private const val TWITCH_BEHIND_MS = 12_000L

        /** How far behind the live edge a channel stream plays. */
        private const val CHANNEL_BEHIND_MS = 40_000L

        /** Upper bound of the wait before a second copy of a slow fetch is raced. */
        private const val HEDGE_AFTER_MS = 5_000L

        /** Interval of the prefetch poller. */
        private const val POLL_MS = 1_500L

        const val TAG = "BelvaVio"

        /**
         * For ".../name/" the trailing slash is dropped, giving "name".
         */
        private fun twitchLogin(link: StreamLink): String? =
            if (link.source == Source.TWITCH) link.url.trimEnd('/').substringAfterLast('/') else null

        /** Upstream resolver for the link's source. */
        fun resolver(link: StreamLink): () -> Resolved = when (link.source) {
            Source.RUGBYBOX, Source.MMABOX, Source.CRICWATCH, Source.BOXNET -> { { Casthill.resolve(link.url) } }
            Source.VIPROW, Source.DADDYLIVE -> { { EmbedResolver.resolve(link.url) } }
            Source.BUFFSTREAMS -> { { BuffStreams.resolve(link.url) } }
            Source.STREAMFREE -> { { StreamFree.resolve(link.url) } }
            Source.FTA -> { { MjhResolver.resolve(link.url) } }
            Source.PLUTO -> { { PlutoResolver.resolve(link.url) } }
            Source.CDNLIVE -> { { CdnLive.resolve(link.url) } }
            Source.PLEX -> { { Plex.resolve(link.url) } }
            Source.SAMSUNG -> { { SamsungTv.resolve(link.url) } }
            // twitchLogin is non-null whenever the source is TWITCH.
            Source.TWITCH -> { { Twitch.resolve(twitchLogin(link)!!) } }
        }

        fun open(link: StreamLink): StreamSession {
            val login = twitchLogin(link)
            val resolve = resolver(link)
            // casthill streams are re-resolved on a timer
            val refreshMs = if (setOf(Source.RUGBYBOX, Source.MMABOX, Source.CRICWATCH, Source.BOXNET)
                    .contains(link.source)) 210_000L else null
            val resolved = resolve()
            // A master playlist's target duration says nothing about the segments;
            // read down to the first media playlist before asking.
            var text = Hls.text(resolved.url, resolved.headers)
            if (Hls.isMaster(text)) {
                val first = Hls.rewriteMaster(text, resolved.url, "").variants.firstOrNull()
                    ?.let { Hls.text(it, resolved.headers) }
                if (first != null) text = first
            }
            // Falls back to 6 s when the tag is missing or unparsable.
            val td = Regex("""#EXT-X-TARGETDURATION:(\d+)""").find(text)
                ?.groupValues?.get(1)?.toLongOrNull() ?: 6L
            var targetMs = td * 1000L
            // Twitch: use the median segment length the playlist actually contains.
            if (login != null) {
                val secs = Regex("""#EXTINF:([\d.]+)""").scan(text)
                    .mapNotNull { it.groupValues[1].toDoubleOrNull() }
                    .toList().sorted()
                // Takes the middle of the sorted durations, or the upper middle for an even count.
                // For example, [2.0, 2.0, 4.0] gives 2000 ms. The floor is 1 s. With no EXTINF the
                // TARGETDURATION value stays.
                secs.getOrNull(secs.size / 2)?.let { targetMs = (it * 1000).toLong().coerceAtLeast(1000L) }
            }
            // liveTarget is null for non-Twitch, non-channel links, so liveTargetMs derives from
            // the duration. For example, 6 s gives 15 s, clamped to 8–20 s.
            return StreamSession(link, resolved, resolve, refreshMs, targetMs,
                login?.let { TwitchAds(it) },
                liveTarget = TWITCH_BEHIND_MS.takeIf { login != null }
                    ?: CHANNEL_BEHIND_MS.takeIf { link.isChannel })
        }
    }

    // Mutable per-session state, swapped by refresh().
    @Volatile private var current: Resolved = initial
    @Volatile private var lastRefresh = System.currentTimeMillis()
    @Volatile private var master: Hls.Master? = null

    /** Variant the player is on; -1 when the stream has no master playlist.
     *  The poller prefetches only this one. */
    @Volatile private var active: Int? = null

    /** Runs the hedged segment fetches. */
    private val hedgePool = Executors.newCachedThreadPool { r ->
        Thread(r, "gs-fetch").apply { isDaemon = true }
    }

    /**
     * Prefetches go through download(), so they get the same retries and hedging as direct
     * fetches.
     */
    private val prefetcher = Prefetcher { download(it) }

    /** Keeps the ahead window full, independently of the player's requests. */
    private val poller = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "gs-poll").apply { isDaemon = true }
    }.also { it.scheduleWithFixedDelay({ poll() }, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS) }

    /** How far behind the live edge the player should sit. */
    val liveTargetMs: Long
        get() = liveTarget ?: (targetDurationMs * 5 / 2).coerceIn(8_000L, 20_000L)

    private val hedgeAfterMs: Long
        get() = (targetDurationMs * 6 / 10).coerceIn(2_000L, HEDGE_AFTER_MS)

    private fun poll() {
        // Nothing is polled until the player has requested a playlist that sets active.
        val variant = active ?: return
        try {
            val r = current
            // -1 polls the entry URL itself. An index the current master lacks skips this tick.
            val url = if (variant < 0) r.url else master?.variants?.getOrNull(variant) ?: return
            val pl = withoutAds(variant, rewrite(r, Hls.text(url, r.headers)))
            prefetcher.ahead(Hls.segments(Hls.absolutize(pl, url)), PREFETCH)
        } catch (_: Exception) { /* a failed fill is retried next tick */ }
    }

    // --- player requests ---------------------------------------------------

    /** Answers a player request: `gs://` URIs get a freshly rewritten playlist,
     *  anything else is a segment handed out by the prefetcher. */
    fun serve(uri: Uri): ByteArray {
        // Segment requests are looked up in the prefetcher by their full URI string.
        if (uri.scheme != "gs") return prefetcher.get(uri.toString())
        val seg = uri.pathSegments
        val base = "gs://${uri.host}/${seg.firstOrNull() ?: ""}"
        val body = when (seg.getOrNull(1)) {
            "v" -> playlist {  // a variant playlist; the poller follows it
                // An unparsable index sets active to null, which stops the poller.
                active = seg.getOrNull(2)?.substringBefore('.')?.toIntOrNull()
                media(variantUrl(seg, video = true), it.headers, variant = active)
            }
            "m" -> playlist {  // an alternate-media rendition playlist, not prefetched
                media(variantUrl(seg, video = false), it.headers, prefetch = false)
            }
            // the entry playlist: a rewritten master, or the media playlist itself
            else -> playlist { r ->
                val text = Hls.text(r.url, r.headers)
                if (!Hls.isMaster(text)) {
                    // No master means no variant names for ad cleaning, and the poller follows
                    // r.url.
                    this.master = null; this.active = -1
                    media(r.url, r.headers, fetched = text)
                } else Hls.rewriteMaster(text, r.url, base).also { this.master = it }.text
            }
        }
        return body.toByteArray()
    }

    /** The upstream URL a sub-playlist request names, resolved by index. */
    private fun variantUrl(seg: List<String>, video: Boolean): String {
        val index = seg.getOrNull(2)?.substringBefore('.')?.toIntOrNull()
            ?: throw IOException("bad playlist uri")
        // Rebuilt from upstream when refresh cleared it or the entry playlist was never served.
        // The empty base keeps upstream URLs.
        val m = master ?: Hls.rewriteMaster(Hls.text(current.url, current.headers),
            current.url, "").also { master = it }
        return (if (video) m.variants else m.renditions).getOrNull(index)
            ?: throw IOException("quality $index gone")
    }

    /** Shared tail for media playlists: rewrite URLs, then top up the prefetcher. */
    private fun media(
        url: String, headers: Map<String, String>, fetched: String? = null,
        prefetch: Boolean = true, variant: Int? = null,
    ): String {
        // Order matters: source rewrite, then ad cleaning, then absolutizing against url. The
        // segment URIs handed out must match what serve() later asks the prefetcher for.
        val r = Hls.absolutize(withoutAds(variant, rewrite(current, fetched ?: Hls.text(url, headers))), url)
        if (prefetch) prefetcher.ahead(Hls.segments(r), PREFETCH)
        return r
    }

    private fun rewrite(r: Resolved, text: String) =
        r.playlist?.invoke(text) ?: text

    /** TwitchAds is told the name of the variant the playlist belongs to. */
    private fun withoutAds(variant: Int?, body: String): String =
        ads?.clean(variant?.let { master?.names?.getOrNull(it) }, body) ?: body

    /** Run a playlist fetch; on failure, re-resolve (at most every 15 s) and retry once. */
    private fun playlist(block: (Resolved) -> String): String = try {
        block(current)
    } catch (e: IOException) {
        // Retries only when a re-resolve actually ran. Within 15 s of the last one, the original
        // error is rethrown.
        if (refresh(minAgeMs = 15_000)) block(current) else throw e
    }

    // --- segment fetch -------------------------------------------------------

    /** Fetch one segment, up to three attempts, and unwrap PNG-wrapped payloads. */
    internal fun download(url: String): ByteArray {
        var last: IOException? = null
        repeat(3) { attempt ->
            try {
                val t0 = System.nanoTime()
                val body = fetchHedged(url)
                val tFetch = System.nanoTime()
                val data = PngUnwrap.unwrap(body)
                val tUnwrap = System.nanoTime()
                val mb = body.size / 1e6
                val fetchMs = (tFetch - t0) / 1_000_000
                val unwrapMs = (tUnwrap - tFetch) / 1_000_000
                val png = if (PngUnwrap.isPng(body)) " (png)" else ""
                Log.i(TAG, "segment %.1f MB download=%d ms unpack=%d ms%s".format(mb, fetchMs, unwrapMs, png))
                return data
            } catch (e: IOException) {
                last = e
                Log.w(TAG, "segment attempt ${attempt + 1} failed: ${e.message}")
                // Backs off 600 ms, then 1200 ms. No sleep follows the third attempt. Non-IO
                // exceptions are not retried.
                if (attempt < 2) Thread.sleep(600L * (attempt + 1))
            }
        }
        throw last ?: IOException("segment failed")
    }

    /** Fetch once; if the first copy is slow, race a second one against it. */
    private fun fetchHedged(url: String): ByteArray {
        val h = current.headers
        val first = hedgePool.submit(Callable<ByteArray> { Hls.getParallel(url, h) })
        try {
            // Hedge delay is 60% of the segment duration, kept within 2–5 s. For example, 6 s
            // gives 3600 ms, 2 s gives 2000 ms and 10 s gives 5000 ms.
            return first.get(hedgeAfterMs, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            Log.i(TAG, "segment slow after $hedgeAfterMs ms, racing a second copy")
        } catch (e: ExecutionException) {
            // A fast failure of the first copy is not hedged. It goes straight back to download()
            // as an attempt failure.
            throw (e.cause as? IOException) ?: IOException(e.cause?.message ?: "download failed")
        }
        val second = hedgePool.submit(Callable<ByteArray> { Hls.getParallel(url, h) })
        var lastErr: Throwable? = null
        // Poll both so a fast failure on one doesn't have to wait
        // out the other's timeout.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (System.nanoTime() < deadline) {
            for ((copy, other) in listOf(first to second, second to first)) {
                if (copy.isDone) {
                    try {
                        // The winner's bytes are returned and the other copy is cancelled with an
                        // interrupt. A failed copy only records its cause, and the loop keeps
                        // waiting on the other.
                        return copy.get().also { other.cancel(true) }
                    } catch (e: ExecutionException) {
                        lastErr = e.cause
                    }
                }
            }
            // If both copies failed, stop early and report the last failure instead of waiting out
            // the 30 s deadline.
            if (first.isDone && second.isDone) break
            Thread.sleep(30)
        }
        first.cancel(true); second.cancel(true)
        throw (lastErr as? IOException) ?: IOException("segment timed out")
    }

    /**
     * Re-resolve upstream and swap the current mapping, unless the last refresh
     * is younger than [minAgeMs].
     */
    fun refresh(minAgeMs: Long = 0): Boolean = synchronized(this) {
        // Runs under the lock, so several failing requests at once re-resolve only once. Later
        // callers see the fresh lastRefresh and return false. With minAgeMs = 0 it always
        // re-resolves.
        if (System.currentTimeMillis() - lastRefresh < minAgeMs) return false
        val r = reresolve()
        // New tokens belong to a new master; the old one's URLs are dead.
        val t = Hls.text(r.url, r.headers)
        // The master is replaced before current is swapped, so variantUrl never keeps indexing a
        // master built from the old tokens.
        master = if (Hls.isMaster(t)) Hls.rewriteMaster(t, r.url, "") else null
        current = r
        lastRefresh = System.currentTimeMillis()
        true
    }

    fun close() {
        // The poller stops first so it cannot push new work into a prefetcher that is shutting
        // down.
        poller.shutdownNow()
        prefetcher.shutdown()
        hedgePool.shutdownNow()
    }
}
