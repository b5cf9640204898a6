package tv.belvavio.app.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import tv.belvavio.app.net.Http
import tv.belvavio.app.net.scan
import tv.belvavio.app.stream.Resolved
import tv.belvavio.app.stream.VideoHosts

/**
 * Full-length replays: listings, the videos on a replay page and the playable parts of a server.
 */
object Replays {

    /** One catalogue. AFL, F1 and MotoGP come from their own sources; the rest are listing sites. */
    enum class Site(
        val title: String,
        val source: Source,
        val where: String = "",
    ) {
        AFL("AFL", Source.AFL, "1"),
        AFLW("AFLW", Source.AFL, "3"),
        F1("F1", Source.F1),
        MOTOGP("MotoGP", Source.MOTOGP),
        NFL("NFL", Source.SITE, "https://nfl-video.com/"),
        COLLEGE_FOOTBALL("College football", Source.SITE, "https://nfl-video.com/cfb"),
        NBA("NBA", Source.SITE, "https://basketball-video.com/"),
        WNBA("WNBA", Source.SITE, "https://basketball-video.com/wnba-video-fulll"),
        COLLEGE_BASKETBALL("College basketball", Source.SITE, "https://basketball-video.com/college-basketball"),
        FIGHTS("Boxing & UFC", Source.SITE, "https://fullfightreplays.com/");
    }

    /** Where a category's replays come from. */
    enum class Source { SITE, AFL, F1, MOTOGP }

    /**
     * When [videos] is already set, [videos] returns it without fetching the page.
     */
    data class Replay(
        val site: Site,
        val url: String,
        val name: String,
        val detail: String,
        val image: String?,
        val videos: List<Video>? = null,
        /** The page's own intro, if any. */
        val about: String? = null,
        /** Short form of the name, if any. */
        val short: String? = null,
    )

    /** One playable video of a replay, with the servers that carry it. */
    data class Video(val name: String, val servers: List<Server>)

    /**
     * One copy of the feed: hosted links on a video host, or a torrent.
     */
    data class Server(
        val host: VideoHosts.Kind?,
        val links: List<String>,
        val torrent: Torrent? = null,
    ) {
        val label: String
            get() = torrent?.label ?: buildString {
                append(host?.title ?: "Server")
                if (links.size > 1) append(" · ${links.size} parts")
            }
        /**
         * Unsigned base 36 keeps the key free of a minus sign, e.g. a hashCode of -1 gives
         * 4294967295, which is "1z141z3". Without a torrent this needs at least one link.
         */
        val key: String get() = (torrent?.hash ?: links.first()).hashCode().toUInt().toString(36)
    }

    /**
     * A torrent copy of a replay. [label] is built from `quality`, `from` and the size.
     */
    data class Torrent(
        val hash: String,
        /** The release name. */
        val name: String,
        /** Size of the video, in bytes. */
        val bytes: Long,
        val seeders: Int,
        /** Empty when unknown. */
        val quality: String,
        /** Empty when unknown. */
        val from: String,
    ) {
        /**
         * Sizes of a billion bytes or more get one decimal, e.g. 1_500_000_000 gives "1.5 GB".
         * Smaller ones are whole megabytes by integer division, e.g. 700_999_999 gives "700 MB".
         * Empty parts are dropped along with their separator.
         */
        val label: String get() = listOf(
            quality,
            from,
            if (bytes >= 1_000_000_000L) "%.1f GB".format(bytes / 1e9)
            else "${bytes / 1_000_000} MB",
        ).filter { it.isNotEmpty() }.joinToString(" · ")
    }

    // ─── listing ─────────────────────────────────────────────────────────────

    // A card's linked title and its picture.
    private val TITLE = Regex("""<h3[^>]*>\s*<a[^>]*href="([^"]+)"[^>]*>(.*?)</a>""", RegexOption.DOT_MATCHES_ALL)
    private val IMAGE = Regex("""<img[^>]+src="([^"]+)"""")

    suspend fun list(site: Site, page: Int = 1): List<Replay> = when (site.source) {
        Source.F1 -> F1Replays.list(page)
        Source.AFL -> AflReplays.list(site, page)
        Source.MOTOGP -> MotoGpReplays.list(page)
        Source.SITE -> withContext(Dispatchers.IO) {
            // Page 1 and anything below it use the bare listing address.
            val url = if (page <= 1) site.where else "${site.where}?page$page"
            // Text before the first card marker is not a card, so it is dropped.
            Http.textBlocking(url).split("class=\"short_item").drop(1).mapNotNull { card ->
                val match = TITLE.find(card) ?: return@mapNotNull null
                val name = match.groupValues[2].text()
                val (title, date) = tidy(name)
                val art = IMAGE.find(card)?.groupValues?.get(1)?.let { Http.resolve(site.where, it) }
                Replay(site, Http.resolve(site.where, match.groupValues[1]), title, date, art)
            }.distinctBy { it.url }
        }
    }

    // ─── video ───────────────────────────────────────────────────────────────

    suspend fun videos(r: Replay): List<Video> = r.videos ?: withContext(Dispatchers.IO) {
        val whole = if (r.site == Site.FIGHTS) "Full fight" else "Full game"
        // The site's own origin is sent as the referer.
        val page = Http.textBlocking(r.url, Http.origin(r.url) + "/")
        val hosted = parse(page, whole)
        if (r.site != Site.FIGHTS) return@withContext hosted
        // Fights also get their torrents; if that fails, the hosted servers still stand.
        runCatching { FightTorrents.add(r, hosted) }.getOrDefault(hosted)
    }

    /** Resolves every part of a server, concurrently. */
    suspend fun parts(server: Server, referer: String): List<Resolved> = withContext(Dispatchers.IO) {
        // A link that is not a known video host is a page whose host links are scraped.
        val hosts = server.links.flatMap { link ->
            if (VideoHosts.kind(link) != null) listOf(link) else hostLinks(Http.textBlocking(link, referer))
        }
        // Throws rather than returning an empty list, so callers always get at least one part.
        if (hosts.isEmpty()) throw IOException("that server has no video any more")
        // Results keep the order of the links, with one resolution running per link.
        hosts.map { link -> async { VideoHosts.resolve(link) } }.awaitAll()
    }

    /**
     * Splits the body of a replay page into videos. Each section between runs of dashes is one
     * video, named after its heading; sections headed "Server #N" are merged into one [whole]
     * video, listed first.
     */
    fun parse(html: String, whole: String = "Full game"): List<Video> {
        // Nothing recognised: no videos.
        val cut = listOf("""class="fullstory""", "id=\"video-player\"")
            .map(html::indexOf).filter { it >= 0 }.minOrNull() ?: return emptyList()
        // The body starts just past the '>' that closes the tag holding the earlier of the two
        // markers, and ends before the first "Disclaimer", or at the end of the page if there is
        // none.
        val body = html.substring(html.indexOf('>', cut) + 1)
            .let { it.substring(0, it.indexOf("Disclaimer").let { end -> if (end < 0) it.length else end }) }

        val videos = mutableListOf<Video>()
        // Servers of the sections headed only "Server #N".
        val loose = mutableListOf<Server>()

        for (chunk in body.split(DASHES)) {
            val (heading, servers) = section(chunk)
            if (servers.isEmpty()) continue
            // Only headings that begin with a server number are merged.
            if (SERVER_N.containsMatchIn(heading)) { loose += servers; continue }
            videos += Video(heading.name(whole), servers.sortedBy(::rank))
        }
        // Inserted at index 0 so the merged whole video comes before the named ones.
        if (loose.isNotEmpty()) videos.add(0, Video(whole, loose.sortedBy(::rank)))
        return videos
    }

    private fun section(html: String): Pair<String, List<Server>> {
        var heading: String? = null
        val servers = mutableListOf<Server>()
        // Only consecutive links of the same host kind are grouped into one server; text between
        // links or a change of kind starts a new one.
        var current = mutableListOf<String>()
        var currentHost: VideoHosts.Kind? = null
        // Also clears the host, so the next link always opens a fresh group.
        fun flush() { if (current.isNotEmpty()) servers.add(Server(currentHost, current)); current = mutableListOf(); currentHost = null }
        var at = 0
        var pending = ""
        for (m in TOKEN.scan(html)) {
            val text = html.substring(at, m.range.first).text()
            at = m.range.last + 1
            if (text.isNotEmpty()) {
                // The first non-empty text of a section is its heading. Any text between links
                // also ends the group being built.
                if (heading == null) heading = text
                flush()
                pending = text
            }
            val link = fix(m.groupValues[1].ifEmpty { m.groupValues[3] }) ?: continue
            // The anchor text names the host only if it mentions one; otherwise the last text before it does.
            val hint = m.groupValues[2].text().let {
                // Falls back to the latest text seen before this link in the section.
                if (hintHost(it) == null && !FILEMOON.containsMatchIn(it)) pending else it
            }

            val linkKind = VideoHosts.kind(link)
            // Dailymotion links are dropped, and they also end the current group.
            if (linkKind == VideoHosts.Kind.DAILYMOTION) {
                flush()
                continue
            }
            if (linkKind != null) {
                if (linkKind != currentHost) flush()
                currentHost = linkKind
                current.add(link)
                continue
            }
            // Skipped and Filemoon-hinted links are dropped and end the current group.
            if (SKIP.containsMatchIn(link) || FILEMOON.containsMatchIn(hint)) { flush(); continue }
            if (hintHost(hint) == VideoHosts.Kind.DAILYMOTION) {
                flush()
                continue
            }
            // Any other link is a server of its own.
            flush()
            servers.add(Server(hintHost(hint), listOf(link)))
        }
        flush()
        return (heading ?: "") to servers
    }

    /** The host a piece of text names, if OK or Dailymotion. */
    private fun hintHost(hint: String): VideoHosts.Kind? = when {
        // OK is tested before Dailymotion, so text naming both counts as OK.
        Regex("""\bOK\b|ok\.ru""", RegexOption.IGNORE_CASE).containsMatchIn(hint) -> VideoHosts.Kind.OKRU
        Regex("""\bDM\b|Dailymotion""", RegexOption.IGNORE_CASE).containsMatchIn(hint) -> VideoHosts.Kind.DAILYMOTION
        else -> null
    }

    private fun fix(raw: String): String? {
        val s = raw.trim().replace("&amp;", "&")
        return when {
            // Protocol-relative links get https. Relative links give null and are skipped.
            s.startsWith("//") -> "https:$s"
            s.startsWith("http://") || s.startsWith("https://") -> s
            else -> null
        }
    }

    /**
     * The links on a player page that are known video hosts other than Dailymotion, kept only
     * when of the same kind as the first of them.
     */
    private fun hostLinks(html: String): List<String> {
        val links = GO_BETWEEN.scan(html)
            .mapNotNull { m -> fix(m.groupValues[1].ifEmpty { m.groupValues[2] }) }
            .filter {
                val kind = VideoHosts.kind(it)
                kind != null && kind != VideoHosts.Kind.DAILYMOTION
            }
            .distinct()
            .toList()
        // The kind of the first qualifying link decides which links are kept.
        val host = links.firstOrNull()?.let { VideoHosts.kind(it) } ?: return emptyList()
        return links.filter { VideoHosts.kind(it) == host }
    }

    // One pattern for both shapes, consumed in page order:
    //   group 1+2 — the href and the anchor text;
    //   group 3   — the src of an iframe.
    private val TOKEN = Regex(
        """<a\b[^>]*?href=["']([^"']+)["'][^>]*>(.*?)</a>|<iframe\b[^>]*?src=["']([^"']+)["']""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )

    // The src of an iframe, or the href of a "dmp-card" link.
    private val GO_BETWEEN = Regex(
        """<iframe\b[^>]*?src=["']([^"']+)["']|<a\b[^>]*?class="dmp-card"[^>]*?href="([^"]+)"""",
        RegexOption.IGNORE_CASE,
    )

    private val SKIP = Regex("bysesukior|filemoon|javascript:", RegexOption.IGNORE_CASE)
    private val FILEMOON = Regex("""\bFM\b|Fi+lemoon""", RegexOption.IGNORE_CASE)
    private val HOST_WORDS = Regex("""[\s\-–:(]*\b(?:OK|ok\.ru|DM|Dailymotion|FM|Fi+lemoon)\b\)?\s*$""", RegexOption.IGNORE_CASE)

    // Sections of a page are separated by runs of dashes.
    private val DASHES = Regex("-{8,}")

    /** Lower first: Brightcove, OK, Dailymotion, then unknown hosts; multi-part servers after single ones. */
    private fun rank(s: Server): Int {
        // Multi-part servers add 4, so they rank after every single-link server, e.g. a two-part
        // OK server ranks 5, behind a single unknown one at 3.
        val hostRank = when (s.host) { VideoHosts.Kind.BRIGHTCOVE -> 0; VideoHosts.Kind.OKRU -> 1; VideoHosts.Kind.DAILYMOTION -> 2; null -> 3 }
        return hostRank + if (s.links.size > 1) 4 else 0
    }

    // ─── shared bits ─────────────────────────────────────────────────────────

    private fun String.text(): String = replace(Regex("<(script|style)\\b.*?</\\1>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)), " ")
        .replace(Regex("<[^>]+>"), " ")
        .let(Http::unescape)
        .replace(Regex("\\s+"), " ")
        .trim()

    /** Splits a listing title into its name, with "vs" as "v", and the rest, with dates as "9 Jun 2021". */
    fun tidy(title: String): Pair<String, String> {
        // Example: "Lakers vs Celtics - Full Game Replay - June 9, 2021" gives "Lakers v Celtics"
        // and "9 Jun 2021", because the middle part is all junk and is dropped. If every part is
        // dropped, the raw title is kept as the name.
        val parts = title.split(Regex("\\s+[-–]\\s+"))
            .map { it.replace(JUNK, " ").replace(Regex("\\s+"), " ").trim(' ', '-', ',', ':') }
            .filter(String::isNotEmpty)
        return (parts.firstOrNull() ?: title).replace(VS, " v ") to
            parts.drop(1).joinToString(" · ") { date ->
                DATE.replace(date) { "${it.groupValues[2]} ${it.groupValues[1].take(3)} ${it.groupValues[3]}" }
            }
    }

    private val JUNK = Regex("""\b(?:full\s+(?:game|fight|show|match|event)s?\s+replays?|replays?|watch\s+online(?:\s+free)?|online\s+free)\b""", RegexOption.IGNORE_CASE)
    private val VS = Regex("""\s+vs\.?\s+""", RegexOption.IGNORE_CASE)
    private val SERVER_N = Regex("""^Server\s*#?\s*\d""", RegexOption.IGNORE_CASE)
    private val DATE = Regex("""\b(January|February|March|April|May|June|July|August|September|October|November|December)\s+(\d{1,2}),?\s+(\d{4})\b""")

    private fun String.name(fallback: String): String {
        var s = this
        // Each pass strips only the last trailing host word, so repeat until nothing changes, e.g.
        // "Highlights - OK - DM" becomes "Highlights - OK", then "Highlights".
        while (true) {
            val stripped = s.replace(HOST_WORDS, "").trim()
            if (stripped == s) break
            s = stripped
        }
        s = s.replace(Regex("""\s*Server\s*#?\s*\d+\s*$""", RegexOption.IGNORE_CASE), "")
        // A heading that was only host words and a server number falls back to the whole-video
        // name.
        return s.replace(VS, " v ").ifEmpty { fallback }
    }
}
