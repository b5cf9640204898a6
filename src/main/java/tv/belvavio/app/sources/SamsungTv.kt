package tv.belvavio.app.sources

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.Request
import org.json.JSONObject
import tv.belvavio.app.model.Source
import tv.belvavio.app.net.Http
import tv.belvavio.app.net.scan
import tv.belvavio.app.stream.Hls
import tv.belvavio.app.stream.Memory
import tv.belvavio.app.stream.Resolved

/**
 * Samsung TV Plus movie channels for US/GB/CA. Channels are listed from the
 * public {@code i.mjh.nz} channel index and played through the {@code jmp2.uk}
 * resolver with the {@code okhttp/4.12.0} User-Agent. Each candidate is probed
 * before it is offered, and the probed list is cached for one day.
 */
object SamsungTv {
    // Same UA for the index and for playback.
    const val UA = "okhttp/4.12.0"
    private const val LIST = "https://i.mjh.nz/SamsungTVPlus/.channels.json"
    private const val DAY_MS = 86_400_000L
    /**
     * GB entries are labelled UK.
     */
    private val COUNTRY = mapOf("US" to "US", "GB" to "UK", "CA" to "CA")
    /**
     * Matches one JSON string body with escaped characters. The possessive quantifiers stop
     * backtracking across the large guide.
     */
    private const val STR = "\"([^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+)\""

    /**
     * Relies on the guide's key order of name, chno, logo, description, group. An entry in any
     * other order is not matched. Group 1 is the key, 2 the name, 3 the logo.
     */
    private val MOVIE = Regex(
        "\"((?:US|GB|CA)\\w+)\":\\{\"name\":${STR},\"chno\":\\d+,\"logo\":$STR,\"description\":$STR,\"group\":\"Movies\""
    )

    @Volatile private var cached: Pair<Long, List<FtaChannel>>? = null
    @Volatile private var checking = false

    private fun unescape(s: String): String {
        if (!s.contains('\\')) return s
        return runCatching {
            // Wrapping the value in a JSON object decodes its escapes. If parsing fails, the raw
            // text is kept.
            JSONObject("{\"s\":\"$s\"}").getString("s")
        }.getOrDefault(s)
    }

    fun ready(): Boolean = cached != null

    /**
     * Non-blocking read: hands back the day cache (or null before the first
     * pass) and starts one background refresh when it is missing or stale.
     */
    fun moviesNow(): List<FtaChannel>? {
        val c = cached
        if ((c == null || System.currentTimeMillis() - c.first > DAY_MS) && !checking) {
            checking = true
            Thread {
                // A failed pass is swallowed. Resetting the flag in finally lets the next call
                // start another refresh.
                try { runBlocking { runCatching { movies() } } } finally { checking = false }
            }.apply {
                isDaemon = true
                priority = Thread.MIN_PRIORITY
                name = "gs-samsung"
            }.start()
        }
        return c?.second
    }

    suspend fun movies(): List<FtaChannel> = withContext(Dispatchers.IO) {
        cached?.let { if (System.currentTimeMillis() - it.first < DAY_MS) return@withContext it.second }
        val guide = Http.textBlocking(LIST, headers = mapOf("User-Agent" to UA))
        val chosen = HashSet<String>()
        var n = 4000  // Samsung channels are numbered from 4000
        val candidates = MOVIE.scan(guide).mapNotNull { m ->
            val code = m.groupValues[1]
            val country = COUNTRY[code.take(2)] ?: return@mapNotNull null
            val name = unescape(m.groupValues[2]).trim()
            if (name.isEmpty() || ChannelTag.foreign(name)) return@mapNotNull null
            // Duplicate names are dropped case-insensitively, so the first one in guide order
            // wins. Numbers are only spent on kept channels.
            if (!chosen.add(name.lowercase())) return@mapNotNull null
            FtaChannel(
                slug = "stvp-$code",
                number = n++,
                name = name,
                country = country,
                // Documentaries keep their category; everything else in the
                // Movies group is filed as movies.
                categories = setOf(FreeCategories.of(name).takeIf { it == ChCategory.DOCUMENTARY } ?: ChCategory.MOVIES),
                logo = unescape(m.groupValues[3]).takeIf { it.isNotEmpty() },
                master = "https://jmp2.uk/stvp-$code",
                programmes = emptyList(),
                source = Source.SAMSUNG,
                guideId = code,
            )
        }.toList()
        // Probe every candidate, a few at a time, and keep only the ones that open.
        val sem = Semaphore(if (Memory.low) 3 else 6)
        val probed = candidates.map { ch ->
            async {
                sem.withPermit {
                    // runInterruptible lets the 10 s timeout interrupt the blocking probe. A
                    // timeout counts as a failure.
                    val ok = withTimeoutOrNull(10_000) { runInterruptible { opens(ch.master) } } ?: false
                    if (ok) ch else null
                }
            }
        }.awaitAll().filterNotNull()
        // If every probe failed (network down, host blocked), keep the last good
        // answer rather than emptying the section.
        if (probed.isEmpty() && candidates.isNotEmpty()) {
            // The previous list is returned without touching its timestamp, so the next call tries
            // again.
            return@withContext cached?.second ?: emptyList()
        }
        cached = System.currentTimeMillis() to probed
        probed
    }

    /**
     * A master that lists is not a playable stream: pull the master and, when it
     * is a master playlist, also fetch its first rendition. Blocks on the network.
     */
    private fun opens(url: String): Boolean = runCatching {
        val r = resolve(url)
        val master = Hls.text(r.url, r.headers)
        if (Hls.isMaster(master)) {
            val v = Hls.rewriteMaster(master, r.url, "").variants.firstOrNull()
            if (v != null) Hls.text(v, r.headers)
        }
    }.isSuccess

    /**
     * Resolve a Samsung channel URL to its HLS master. A failed resolve throws
     * IOException naming the reason; a 403 means the channel is blocked outside
     * its country.
     */
    fun resolve(master: String): Resolved {
        val req = Request.Builder().url(master).header("User-Agent", UA).build()
        Http.media.newCall(req).execute().use { res ->
            if (!res.isSuccessful) {
                val why = if (res.code == 403) "channel not available here (blocked outside its country)"
                else "channel HTTP ${res.code}"
                throw IOException(why)
            }
            // Peek reads the first seven bytes without consuming the body. "#EXTM3U" is exactly
            // seven characters. A missing or short body also counts as offline.
            val head = res.body?.source()?.peek()?.readUtf8(7L)
            if (head != "#EXTM3U") throw IOException("channel offline")
            // Uses the request URL after redirects, so playback starts from the final host.
            return Resolved(res.request.url.toString(), mapOf("User-Agent" to UA, "Accept" to "*/*"))
        }
    }
}
