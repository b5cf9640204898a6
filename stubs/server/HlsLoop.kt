/*
 * Stand-in server (not part of the app): HLS over real MPEG-TS segments (H.264 + AAC, made by ffmpeg in
 * prepare.sh under target/stand-in/hls/<height>/<n>.ts, 2 s each), on every host under /hls/:
 *   /hls/master.m3u8       master naming one variant per height (the STREAM-INF ffmpeg wrote for it)
 *   /hls/<height>.m3u8     live media playlist: a 3-segment window that moves with the clock over the loop
 *   /hls/vod/...           the same as video on demand (every segment, ENDLIST)
 *   /hls/<height>/<n>.ts   a segment
 */
package stubs

import java.io.File

object HlsLoop {
    private val dir get() = File(StandIn.made, "hls")
    /** The heights made, highest first. */
    val heights get() = dir.list().orEmpty().mapNotNull { it.toIntOrNull() }.sortedDescending()
    private fun count(h: Int) = File(dir, "$h").list().orEmpty().count { it.endsWith(".ts") }
    private val SEG = Regex("/hls/(?:vod/)?(\\d+)/(\\d+)\\.ts")
    private val PLAYLIST = Regex("/hls/(vod/)?(\\d+|master)\\.m3u8")

    fun handle(r: Req): Res? {
        SEG.matchEntire(r.path)?.let { m ->
            val f = File(dir, "${m.groupValues[1]}/${m.groupValues[2]}.ts")
            return if (f.isFile) Res(200, f.readBytes(), "video/mp2t") else null
        }
        val m = PLAYLIST.matchEntire(r.path) ?: return null
        val live = m.groupValues[1].isEmpty()
        val text = if (m.groupValues[2] == "master") master({ "$it.m3u8" })
        else media(m.groupValues[2].toInt(), live, { k -> "${m.groupValues[2]}/$k.ts" })
        return Res(200, text, "application/vnd.apple.mpegurl")
    }

    /** A master playlist: per height its STREAM-INF line plus [attrs], then [uri]. */
    fun master(uri: (Int) -> String, attrs: (Int) -> String = { "" }, head: (Int) -> String = { "" }) =
        "#EXTM3U\n" + heights.joinToString("") { h ->
            head(h) + File(dir, "$h/stream-inf").readText().trim() + attrs(h) + "\n" + uri(h) + "\n"
        }

    /**
     * A media playlist of height [h]: live, the window of segments now playing (media sequence = 2 s
     * ticks since the epoch, a discontinuity where the loop starts again); else all of them.
     * [title] gives each segment's EXTINF title and any tags before it.
     */
    fun media(h: Int, live: Boolean, uri: (Int) -> String, title: (Long) -> Pair<String, String> = { "" to "" }): String {
        val n = count(h)
        val first = if (live) System.currentTimeMillis() / 2000 else 0L
        val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$first\n")
        if (live) sb.append("#EXT-X-DISCONTINUITY-SEQUENCE:${if (first > 0) (first - 1) / n else 0}\n")
        for (k in first until first + if (live) 3 else n) {
            if (live && k > 0 && k % n == 0L) sb.append("#EXT-X-DISCONTINUITY\n")
            val (tags, name) = title(k)
            sb.append(tags).append("#EXTINF:2.000,").append(name).append('\n').append(uri((k % n).toInt())).append('\n')
        }
        if (!live) sb.append("#EXT-X-ENDLIST\n")
        return sb.toString()
    }
}
