package tv.belvavio.app.sources

import tv.belvavio.app.net.Http
import tv.belvavio.app.stream.Resolved
import tv.belvavio.app.stream.UnsupportedHostException

/**
 * DaddyLive play ids to their premium HLS stream. The channel's watch page embeds the player, and
 * the player page names the edge that serves `premium<id>/index.m3u8`. Blocks on the network.
 */
object TvNow {
    private val IFRAME = Regex("<iframe[^>]+src=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
    private val EDGE = Regex("(https?://[^\"'\\s/]+)/premium\\d+/index\\.m3u8")

    fun resolve(id: String): Resolved {
        val watch = DaddyLive.channelUrl(id)
        val html = Http.textBlocking(watch, "${DaddyLive.BASE}/")
        // A watch page that names the edge itself is its own player.
        val player = if (EDGE.containsMatchIn(html)) watch
            else IFRAME.find(html)?.let { Http.resolve(watch, it.groupValues[1]) } ?: throw UnsupportedHostException(Http.host(watch))
        val page = if (player == watch) html else Http.textBlocking(player, watch)
        val edge = EDGE.find(page)?.groupValues?.get(1) ?: throw UnsupportedHostException(Http.host(player))
        return Resolved("$edge/premium$id/index.m3u8", mapOf(
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
            "Referer" to player,
            "Origin" to Http.origin(player),
            "Accept" to "*/*",
        ))
    }
}
