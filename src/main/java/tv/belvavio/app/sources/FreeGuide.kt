package tv.belvavio.app.sources

import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import tv.belvavio.app.model.Source
import tv.belvavio.app.net.Http

/**
 * Free provider XMLTV guides. Feeds are streamed gzip-aware one line at a
 * time, and only the near-term programmes of the requested channels are kept.
 */
object FreeGuide {

    /** Samsung TV Plus feed locale, by the first two characters of the guide id. */
    private val SAMSUNG = mapOf("US" to "us", "GB" to "gb", "CA" to "ca")
    private const val PLEX = "https://i.mjh.nz/Plex/au.xml.gz"

    /** Last load: when it started, which urls it read, and the programmes by guide id. */
    @Volatile
    private var cache: Cache? = null

    /** How far ahead of now a programme may start and still be kept. */
    private val AHEAD = Duration.ofHours(12)


    private class Cache(val at: Long, val urls: Set<String>, val programmes: Map<String, List<Programme>>)

    /** The cached programmes for each guide id, or none before the first load. */
    fun cached(): Map<String, List<Programme>> = cache?.programmes ?: emptyMap()

    /** The provider urls the channels' guide ids need. */
    private fun urls(channels: List<FtaChannel>): Set<String> = buildSet {
        for (c in channels) {
            val guideId = c.guideId ?: continue
            when (c.source) {
                Source.PLEX -> add(PLEX)
                Source.SAMSUNG -> {
                    val loc = SAMSUNG[guideId.take(2)] ?: continue
                    add("https://i.mjh.nz/SamsungTVPlus/$loc.xml.gz")
                }
                else -> {}
            }
        }
    }

    /** Should [load] fetch again? Only when the cache is old, or the
     *  channels need urls it doesn't have. */
    fun stale(channels: List<FtaChannel>): Boolean {
        // With no cache yet, a load is needed only if some channel maps to a url.
        val c = cache ?: return urls(channels).isNotEmpty()
        // Two hours, in milliseconds.
        if (System.currentTimeMillis() - c.at > 2 * 60 * 60_000L) return true
        return !c.urls.containsAll(urls(channels))
    }

    /** Stream the provider guides on the IO dispatcher, keeping programmes only
     *  for the given channels' guide ids. Failed urls simply contribute nothing.
     *  Always leaves a cache behind. */
    suspend fun load(channels: List<FtaChannel>) {
        withContext(Dispatchers.IO) {
            val want = channels.mapNotNull { it.guideId }.toHashSet()
            val now = Instant.now()
            // A cache older than two hours lends no urls, so every feed is read again.
            val keep = cache?.takeIf { System.currentTimeMillis() - it.at <= 2 * 60 * 60_000L }
            val out = HashMap(cached())
            val got = HashSet(keep?.urls ?: emptySet())
            // A failing url is left out of the recorded set, so stale() reports true on the next
            // call and that url is tried again.
            for (url in (urls(channels) - got)) runCatching {
                val day = read(url, want, now)
                // A guide id found in a later feed replaces its whole list from an earlier one.
                out.putAll(day)
                got += url
            }
            // The start time carries over from a still-fresh cache, so urls added later do not
            // push back the two-hour refresh.
            cache = Cache(keep?.at ?: System.currentTimeMillis(), got, out)
        }
    }

    /** Stream one feed line by line: a <programme start stop channel> line
     *  for a wanted channel, then the following <title> line. Programmes
     *  accumulate per channel and are sorted by start once at the end,
     *  keeping the first ten. */
    private fun read(url: String, want: Set<String>, now: Instant): Map<String, List<Programme>> {
        val req = Request.Builder().url(url).header(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
        ).build()
        val acc = HashMap<String, ArrayList<Programme>>()
        Http.client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("guide HTTP ${r.code}")
            // Sniff the gzip magic bytes; the feed is gunzipped only when it
            // is actually compressed.
            val raw = (r.body ?: throw IOException("empty guide")).byteStream()
            val buffered = raw.buffered()
            // The mark lets reset() rewind over the two peeked bytes, so GZIPInputStream still
            // sees the header.
            buffered.mark(2)
            val gz = buffered.read() == 0x1f && buffered.read() == 0x8b
            buffered.reset()
            val body = if (gz) GZIPInputStream(buffered) else buffered
            body.bufferedReader().useLines { lines ->
                var currentId: String? = null
                var start: Instant? = null
                for (line in lines) {
                    // The channel, start and stop attributes must sit on the same line as the
                    // programme tag.
                    if (line.contains("<programme ")) {
                        val id = CHANNEL.find(line)?.groupValues?.get(1)?.takeIf { it in want }
                        val stop = STOP.find(line)?.groupValues?.get(1)?.let(FreeToAir::xmltvTime)
                        val begin = START.find(line)?.groupValues?.get(1)?.let(FreeToAir::xmltvTime)
                        // Keep programmes not yet ended that start within twelve hours. At 10:00,
                        // a 21:30 start is kept but a 22:30 start is not.
                        if (id != null && stop != null && begin != null && stop.isAfter(now) && !begin.isAfter(now.plus(AHEAD))) {
                            currentId = id
                            start = begin
                        } else currentId = null
                    } else if (currentId != null) {
                        // Lines before the title keep the pending programme.
                        val title = TITLE.find(line)?.groupValues?.get(1)?.let(FreeToAir::unescape)?.trim() ?: continue
                        // start is set together with currentId, so it is never null here.
                        if (title.isNotEmpty()) acc.getOrPut(currentId) { arrayListOf() }.add(Programme(start!!, title))
                        // An empty title still ends the pending programme.
                        currentId = null
                    }
                }
            }
        }
        return acc.mapValues { (_, v) -> v.sortedBy { it.start }.take(10) }
    }

    private val CHANNEL = Regex("channel=\"([^\"]+)\"")
    private val START = Regex("start=\"([^\"]+)\"")
    private val STOP = Regex("stop=\"([^\"]+)\"")
    private val TITLE = Regex("<title[^>]*>([^<]*)<")
}
