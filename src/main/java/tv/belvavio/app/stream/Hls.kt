package tv.belvavio.app.stream

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request
import tv.belvavio.app.net.Http

/**
 * Gets and rewrites HLS playlists: fetches them (signed through [DliveToken]), checks they came
 * back as a playlist, spots masters, and rewrites their URIs into the local proxy. Media segments
 * can be fetched in parallel byte ranges.
 */
object Hls {

    fun get(url: String, headers: Map<String, String>): ByteArray {
        val call = Http.media.newCall(Request.Builder().url(url).headers(headers.toHeaders()).build())
        call.timeout().timeout(25, TimeUnit.SECONDS)
        return call.execute().use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} from ${Http.host(url)}")
            it.body?.bytes() ?: ByteArray(0)
        }
    }

    /** Bytes of a media segment fetched in parallel byte-range pieces. */
    fun getParallel(url: String, headers: Map<String, String>, parts: Int = 4): ByteArray {
        // Probe with a first range: reveals the size and fetches the first piece together.
        val probe = Http.media.newCall(
            Request.Builder().url(url).headers(headers.toHeaders())
                .header("Range", "bytes=0-${FIRST_PIECE - 1}").build()
        )
        probe.timeout().timeout(25, TimeUnit.SECONDS)
        val (first, total) = probe.execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code} from ${Http.host(url)}")
            val body = r.body?.bytes() ?: ByteArray(0)
            val size = if (r.code == 206) r.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull() ?: -1L else null
            body to size
        }
        if (total == null) return first          // server ignored the range, already the whole thing
        if (total < 0) {
            if (first.size < FIRST_PIECE) return first     // complete segment that happens to be small
            return first + rest(url, headers, first.size.toLong())
        }
        if (first.size >= total) return first
        if (total > Int.MAX_VALUE) throw IOException("segment too large ($total bytes) from ${Http.host(url)}")
        val out = ByteArray(total.toInt())
        first.copyInto(out)

        val remaining = total - first.size
        val ranges = (0 until parts).map { i ->
            val a = first.size + i * remaining / parts
            val b = first.size + (i + 1) * remaining / parts - 1
            a to b
        }.filter { it.second >= it.first }

        val errors = arrayOfNulls<Throwable>(ranges.size)
        val threads = ranges.mapIndexed { i, (a, b) ->
            Thread {
                try {
                    val c = Http.media.newCall(
                        Request.Builder().url(url).headers(headers.toHeaders())
                            .header("Range", "bytes=$a-$b").build()
                    )
                    c.timeout().timeout(25, TimeUnit.SECONDS)
                    c.execute().use { r ->
                        if (r.code != 206) throw IOException("HTTP ${r.code} for a range from ${Http.host(url)}")
                        val src = r.body?.byteStream() ?: throw IOException("range missing")
                        var at = a.toInt()
                        val end = b.toInt() + 1
                        while (at < end) {
                            val n = src.read(out, at, end - at)
                            if (n < 0) break
                            at += n
                        }
                        if (at != end) throw IOException("segment came back short (${at - a} of ${end - a} in a range)")
                    }
                } catch (t: Throwable) { errors[i] = t }
            }.apply { name = "gs-range"; isDaemon = true; start() }
        }
        try {
            threads.forEach { it.join() }
        } catch (e: InterruptedException) {
            threads.forEach { it.interrupt() }
            throw IOException("interrupted")
        }
        errors.firstOrNull { it != null }?.let { throw if (it is IOException) it else IOException(it.message) }
        return out
    }

    private fun rest(url: String, headers: Map<String, String>, from: Long): ByteArray {
        val c = Http.media.newCall(
            Request.Builder().url(url).headers(headers.toHeaders()).header("Range", "bytes=$from-").build()
        )
        c.timeout().timeout(25, TimeUnit.SECONDS)
        c.execute().use { r ->
            if (r.code == 416) return ByteArray(0)      // the segment ended exactly at the probe
            if (r.code != 206) throw IOException("HTTP ${r.code} for the rest of a segment from ${Http.host(url)}")
            return r.body?.bytes() ?: ByteArray(0)
        }
    }

    private const val FIRST_PIECE = 256 * 1024

    /**
     * Playlist text (master or media), unsealed with the signing key. If an edge playlist comes
     * back with HTTP 403, its token is forgotten once and the fetch is redone.
     */
    fun text(url: String, headers: Map<String, String>): String {
        fun fetch(): Pair<ByteArray, String> {
            val t = DliveToken.sign(url, headers)
            return get(t.url, headers) to t.key
        }
        val (body, key) = try {
            fetch()
        } catch (e: IOException) {
            if (!DliveToken.isEdgePlaylist(url) || e.message?.startsWith("HTTP 403") != true) throw e
            DliveToken.forget(url)
            fetch()
        }
        val t = DliveToken.unseal(body.toString(Charsets.UTF_8), key)
        if (!t.trimStart().startsWith("#EXTM3U")) throw IOException("stream offline (not a playlist)")
        return t
    }

    fun isMaster(text: String) = text.contains("#EXT-X-STREAM-INF")

    /** A master rewritten into the proxy, with the upstream URIs its /v/N and /m/N entries stand for. */
    class Master(val text: String, val variants: List<String>, val renditions: List<String>,
                 val names: List<String?> = emptyList())

    /**
     * Rewrite a master playlist into the proxy: variant entries become /v/N, renditions /m/N,
     * I-frame lines are dropped and other tag URIs are made absolute.
     */
    fun rewriteMaster(text: String, base: String, gsPrefix: String): Master {
        val variants = arrayListOf<String>(); val renditions = arrayListOf<String>()
        val names = arrayListOf<String?>()
        val out = arrayListOf<String>()
        var pendingStream = false
        var pendingVideo: String? = null
        for (raw in text.lines()) {
            val line = raw.trim()
            when {
                line.startsWith("#EXT-X-I-FRAME-STREAM-INF") -> continue
                line.startsWith("#EXT-X-STREAM-INF") -> {
                    out.add(line); pendingStream = true
                    pendingVideo = Regex("""VIDEO="([^"]+)"""").find(line)?.groupValues?.get(1)
                }
                line.startsWith("#EXT-X-MEDIA") && line.contains("URI=\"") -> out.add(
                    Regex("""URI="([^"]*)"""").replace(line) { qm ->
                        renditions.add(Http.resolve(base, qm.groupValues[1]))
                        "URI=\"$gsPrefix/m/${renditions.size - 1}.m3u8\""
                    })
                line.isEmpty() -> Unit
                line.startsWith("#") -> out.add(absolutizeTag(line, base))
                pendingStream -> {
                    variants.add(Http.resolve(base, line)); names.add(pendingVideo)
                    out.add("$gsPrefix/v/${variants.size - 1}.m3u8"); pendingStream = false
                }
            }
        }
        return Master(out.joinToString("\n"), variants, renditions, names)
    }

    /**
     * Rewrite every URI in a media playlist to an absolute one (segment lines and URIs in tags).
     * Blank lines are kept as they were.
     */
    fun absolutize(playlist: String, base: String): String = playlist.lines().joinToString("\n") { raw ->
        val line = raw.trim()
        when {
            line.isEmpty() -> raw
            line.startsWith("#") -> absolutizeTag(line, base)
            else -> Http.resolve(base, line)
        }
    }

    /** The media playlist's segment URIs in playlist order. */
    fun segments(absolutePlaylist: String): List<String> = absolutePlaylist.lines().map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }

    private fun absolutizeTag(t: String, base: String): String =
        if (t.contains("URI=\"")) Regex("""URI="([^"]*)"""").replace(t) { "URI=\"${Http.resolve(base, it.groupValues[1])}\"" } else t
}
