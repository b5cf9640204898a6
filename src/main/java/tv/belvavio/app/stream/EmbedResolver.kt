package tv.belvavio.app.stream

import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import tv.belvavio.app.net.Http
import tv.belvavio.app.net.scan
import tv.belvavio.app.sources.TvNow

/** Follows embed pages and iframes until it finds an HLS manifest. */
object EmbedResolver {
    /**
     * Bounds the page hops in resolve(); a chain of iframes longer than this ends in
     * UnsupportedHostException.
     */
    private const val MAX_DEPTH = 5

    private val IFRAME_SKIP = listOf("about:blank", "googletagmanager", "doubleclick", "histats", "facebook")

    private val PLAY_ID = Regex("^https?://(?:www\\.)?(?:todaystreams\\.cc/play/|(?:dlive\\.sx|thedaddy\\.li)/watch\\.php\\?id=)(\\d+)")

    // DaddyLive premium stream: https://<edge>/premium<id>/index.m3u8
    private val PREMIUM = Regex("^(https?://[^/]+)/premium(\\d+)/index\\.m3u8")

    // Edge and player page of the last resolved premium stream, used by shortcut().
    @Volatile private var dliveEdge: String? = null
    @Volatile private var dlivePlayer: String? = null

    /** Host of the last stream server whose name did not resolve. */
    @Volatile var deadServer: String? = null
        private set
    @Volatile private var dliveDownUntil = 0L

    /** True while DaddyLive's stream server is cached as offline. */
    fun dliveDown(): Boolean = System.currentTimeMillis() < dliveDownUntil
    private const val DLIVE_OFFLINE = "DaddyLive's stream server is offline"
    private const val DOWN_MS = 5 * 60_000L

    /**
     * Resolves a link to a playable manifest: play-id URLs go to [TvNow],
     * anything else is followed through up to [MAX_DEPTH] pages.
     */
    @Throws(IOException::class)
    fun resolve(linkUrl: String): Resolved {
        PLAY_ID.find(linkUrl)?.let { return TvNow.resolve(it.groupValues[1]) }
        if (dliveDown() && PLAY_ID.containsMatchIn(linkUrl)) throw IOException(DLIVE_OFFLINE)
        shortcut(linkUrl)?.let { return it }
        var url = linkUrl
        var origin = "https://viprow.im/"
        // The first page is requested with a fixed origin; each later hop sends the page that
        // embedded it, so every iframe sees its parent as origin.
        repeat(MAX_DEPTH) {
            val html = Http.textBlocking(url, origin)
            findM3u8(html)?.let { m3u8 ->
                val headers = mapOf(
                    "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
                    "Referer" to url,
                    "Origin" to Http.origin(url),
                    "Accept" to "*/*",
                )
                // A premium edge whose host doesn't resolve marks the server offline for DOWN_MS.
                PREMIUM.find(m3u8)?.let { m ->
                    if (!hostExists(m3u8)) {
                        // Clearing the edge stops shortcut() from reusing a server that no longer
                        // resolves.
                        dliveEdge = null
                        deadServer = Http.host(m3u8)
                        dliveDownUntil = System.currentTimeMillis() + DOWN_MS
                        throw IOException(DLIVE_OFFLINE)
                    }
                    // Only player pages with "?id=" are cached, because shortcut() rebuilds the
                    // referer by appending a play id to dlivePlayer.
                    if (url.contains("?id=")) {
                        dliveEdge = m.groupValues[1]
                        dlivePlayer = url.substringBefore("?id=") + "?id="
                    }
                }
                return Resolved(m3u8, headers)
            }
            // A page with neither a manifest nor a usable iframe is reported by its own host.
            val next = findIframe(html, url) ?: throw UnsupportedHostException(Http.host(url))
            origin = url
            url = next
        }
        throw UnsupportedHostException(Http.host(url))
    }

    /**
     * Builds the premium manifest URL from the cached edge and player page
     * and returns it if the manifest loads; otherwise null.
     */
    private fun shortcut(linkUrl: String): Resolved? {
        val m = PLAY_ID.find(linkUrl) ?: return null
        val id = m.groupValues[1]
        val edge = dliveEdge ?: return null
        val player = dlivePlayer ?: return null
        val referer = "$player$id"
        val headers = mapOf(
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
            "Referer" to referer,
            "Origin" to Http.origin(referer),
            "Accept" to "*/*",
        )
        val url = "$edge/premium$id/index.m3u8"
        return if (runCatching { Hls.text(url, headers) }.isSuccess) Resolved(url, headers) else null
    }

    /**
     * Only a failed name lookup counts as missing; other errors from the lookup propagate.
     */
    private fun hostExists(url: String): Boolean =
        try { InetAddress.getByName(Http.host(url)); true }
        catch (_: UnknownHostException) { false }

    private fun findM3u8(html: String): String? {
        // An explicit uppercase SRC= attribute wins; otherwise the first quoted URL containing
        // ".m3u8" is taken, cut at the first quote or whitespace.
        val raw = Regex("\\bSRC\\s*=\\s*[\"'](https?://[^\"']+\\.m3u8[^\"']*)[\"']").find(html)?.groupValues?.get(1)
            ?: Regex("[\"'](https?://[^\"'\\s]+?\\.m3u8[^\"'\\s]*)[\"']").find(html)?.groupValues?.get(1)
            ?: return null
        return raw.replace("\\u0026", "&").replace("\\/", "/").replace("&amp;", "&")
    }

    private fun findIframe(html: String, pageUrl: String): String? {
        val srcs = Regex("<iframe[^>]+src=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
            .scan(html).map { it.groupValues[1].trim().replace("&amp;", "&") }
        // The first non-empty src with none of the IFRAME_SKIP substrings is followed; relative
        // values are resolved against the page URL.
        val best = srcs.firstOrNull { it.isNotEmpty() && IFRAME_SKIP.none { bad -> it.contains(bad) } }
            ?: return null
        return Http.resolve(pageUrl, best)
    }
}
