package tv.belvavio.app.stream

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.DataFormatException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import tv.belvavio.app.model.StreamLink
import tv.belvavio.app.net.scan

/** Measures every link and reorders a servers column by what actually plays here:
 * healthiest first, then highest quality. Quality is the stream's top height, not a bitrate
 * target. The health probe is one cold play: resolve the master, follow to the top rung, fetch
 * a recent segment, unwrap any PNG and read the frame's height, timing how slowly the segment
 * came down. Probes are kept for [KEEP_MS], so re-opening a picker ranks from memory rather
 * than re-probing. */
object LinkRanker {

    /** Ranking result: top [height] in lines and how much of real time [load] the measured
     * segment took to download (1.2 = 1.2× the clip's own length). */
    class Probe(val height: Int, val load: Double, val ok: Boolean)

    /** Per-link probes, keyed by URL, with the time each was taken. An entry expires after
     * KEEP_MS so the link is re-tested. */
    private val probes = ConcurrentHashMap<String, Pair<Long, Probe>>()

    /** A probe only helps for this long; beyond it the link is re-measured when you next look. */
    private const val KEEP_MS = 10 * 60_000L

    /** The cached probe for [url], or null if it hasn't been measured within KEEP_MS. */
    private fun probe(url: String): Probe? {
        val (at, p) = probes[url] ?: return null
        // An entry exactly KEEP_MS old counts as stale. Expired entries stay in the map but read
        // as null, so the link is probed again.
        return if (System.currentTimeMillis() - at < KEEP_MS) p else null
    }

    /** A load below this counts as smooth: the measured segment downloaded in under 60% of its
     * own duration. This is a SORT SIGNAL only, not a cap: slow streams are still listed and
     * ranked lower, never removed. */
    private const val SMOOTH = 0.6

    /** Record that a link is too slow to play smoothly, so future re-ranks put it behind the
     * smooth ones. */
    fun slow(url: String) {
        // ok = true with load 9.0 puts the link in tier 2 (plays but slow), not tier 3. It
        // overwrites any fresh probe and keeps measure from re-probing the link for KEEP_MS.
        probes[url] = Pair(System.currentTimeMillis(), Probe(height = 0, load = 9.0, ok = true))
    }

    /** Probe each link in parallel (bounded by [parallel]), and let the caller re-sort. */
    suspend fun measure(links: List<StreamLink>, parallel: Int = 4) = coroutineScope {
        // At most [parallel] play calls run at once; the other coroutines wait for a permit.
        val sem = Semaphore(parallel)
        // Skip the ones we've already measured recently; only a stale or unknown link is probed.
        links.filter { probe(it.url) == null }.map { l ->
            async(Dispatchers.IO) {
                val r = sem.withPermit {
                    // Any failure becomes ok = false, which is tier 3. In that tier the load is
                    // never compared, so 99.0 does not affect order.
                    runCatching { play(l) }.getOrElse { Probe(0, 99.0, false) }
                }
                // The timestamp is taken when the probe finishes, so KEEP_MS counts from then.
                probes[l.url] = Pair(System.currentTimeMillis(), r)
            }
        }.awaitAll()
    }

    /** Reorder by support → English → channel → health → height → load. [english] buckets
     * dub/foreign below English; links matching [channel] go after the rest. If nothing has
     * been probed yet the list is returned as it is. Nothing is dropped on measurement. */
    fun sort(
        links: List<StreamLink>,
        english: (StreamLink) -> Boolean,
        channel: (StreamLink) -> Boolean = { false },
    ): List<StreamLink> {
        // With no fresh probe anywhere, the input order is kept as is. The support and English
        // keys are not applied either.
        if (links.isEmpty() || links.none { probe(it.url) != null }) return links
        // sortedWith is stable: links equal on every key keep their input order.
        return links.sortedWith(
            compareBy<StreamLink>(
                // SUPPORT leads.
                { it.support.ordinal },
                // then English on top of dub.
                { if (english(it)) 0 else 1 },
                // channel links after the others.
                { if (channel(it)) 1 else 0 },
                // health: smooth (0), unprobed (1), slow (2), broken (3).
                { sortTier(it) },
                // prefer the higher measured height on the smooth tier.
                { if (sortTier(it) == 0) -(probe(it.url)?.height ?: 0) else 0 },
                // lightest first as the final tiebreaker among the smooth and slow links.
                { if (sortTier(it) == 0 || sortTier(it) == 2) probe(it.url)?.load ?: 0.0 else 0.0 },
            ),
        )
    }

    // Health tier: links that play without stalling (load < SMOOTH) first, then unprobed ones,
    // then links that play but slowly, then the ones that failed to play.
    private fun sortTier(l: StreamLink): Int {
        val p = probe(l.url) ?: return 1          // no live measurement yet
        if (!p.ok) return 3                        // didn't play: bottom
        // A load of exactly 0.6 counts as slow.
        return if (p.load < SMOOTH) 0 else 2      // 0 = smooth; 2 = plays but slow
    }

    /**
     * A tag with no parsable BANDWIDTH scores 0, so it only wins when every tag does.
     */
    private fun bandwidth(line: String): Long =
        Regex("""BANDWIDTH=(\d+)""").find(line)?.groupValues?.get(1)?.toLongOrNull() ?: 0L

    /** Measure one link end to end — resolve, follow the master to its top rendition, fetch a
     * segment and unwrap any PNG — and return its frame height plus how much of real time the
     * segment took to download. Throws when the stream can't be resolved or fetched. */
    @Throws(IOException::class, DataFormatException::class)
    fun play(link: StreamLink): Probe {
        val r = StreamSession.resolver(link)()
        var text = Hls.text(r.url, r.headers)
        var base = r.url
        var height = 0
        if (Hls.isMaster(text)) {
            // Measure the rendition with the highest BANDWIDTH, matching each tag to its variant.
            val tags = text.lines().filter { it.startsWith("#EXT-X-STREAM-INF") }
            val rm = Hls.rewriteMaster(text, r.url, "")
            // Only indices that have a rewritten variant are considered, so rm.variants[ordinal]
            // stays in range. On a tie the first tag wins. Example: 800000, 5000000, 2500000 gives
            // ordinal 1.
            val ordinal = tags.indices.filter { it < rm.variants.size }.maxByOrNull { bandwidth(tags[it]) } ?: 0
            val topTag = tags.getOrNull(ordinal).orEmpty()
            // RESOLUTION=1920x1080 gives 1080. A missing value leaves 0, and the height is then
            // read from the segment.
            height = Regex("""RESOLUTION=\d+x(\d+)""").find(topTag)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            base = rm.variants[ordinal]
            // base moves to the variant, so its relative segment URIs resolve against the variant,
            // not the master.
            text = Hls.text(base, r.headers)
        }
        val segs = Hls.segments(Hls.absolutize(text, base))
        // Time the second-to-last segment; its EXTINF duration is at the same position.
        val durs = Regex("""#EXTINF:([\d.]+)""").scan(text)
            .mapNotNull { it.groupValues[1].toDoubleOrNull() }.toList()
        // With one segment this is index 0. With none, segs[0] throws, and measure records a
        // failed probe.
        val live = (segs.size - 2).coerceAtLeast(0)
        // Falls back to the last EXTINF, then to 6 seconds.
        val dur = durs.getOrNull(live) ?: durs.lastOrNull() ?: 6.0
        val t0 = System.currentTimeMillis()
        val bytes = Hls.get(segs[live], r.headers)
        // Only the segment download is timed, not the resolve or playlist fetches.
        val ms = System.currentTimeMillis() - t0
        val body = if (PngUnwrap.isPng(bytes)) PngUnwrap.unwrap(bytes) else bytes
        // Media playlists carry no RESOLUTION; read the height from the segment itself.
        if (height == 0) height = VideoInfo.height(body) ?: 0
        // A 4 s segment fetched in 1800 ms gives 1800 / 4000 = 0.45, which is smooth. At 3000 ms
        // it gives 0.75, which is slow.
        return Probe(height, ms / (dur * 1000.0), true)
    }

}
