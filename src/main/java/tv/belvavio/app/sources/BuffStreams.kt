package tv.belvavio.app.sources

import java.time.Duration
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import tv.belvavio.app.model.Game
import tv.belvavio.app.model.LinkSupport
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.SourceRef
import tv.belvavio.app.model.Sport
import tv.belvavio.app.model.StreamLink
import tv.belvavio.app.net.Http
import tv.belvavio.app.net.scan
import tv.belvavio.app.stream.Resolved
import tv.belvavio.app.stream.UnsupportedHostException

/** mybuffstreams.plus — plain HTML; the stream links come from the event page. */
object BuffStreams {
    const val BASE = "https://mybuffstreams.plus"

    private const val DEFAULT_EMBED = "https://gooz.aapmains.net/new-stream-embed/"

    internal val PAGES = mapOf("/mmastreams2" to Sport.MMA, "/boxingstreams2" to Sport.BOXING)

    // anchor <-> name div separated by whitespace; the category (e.g. "ufc")
    // is the path segment right after title-game/.
    internal val ITEM = Regex("""href="(https?://[^"]+/title-game/([^/"]+)/[^"]+)"[^>]*>\s*<div>\s*([^<]+?)\s*</div>""")
    internal val LISTED_TIME = Regex("""\s*-\s*\d{1,2}:\d{2}\s*[AP]M(\s+[A-Z]{2,4})?$""", RegexOption.IGNORE_CASE)

    // Start (epoch seconds) — a JS literal on the event page.
    internal val START = Regex("""countDownDate\s*=\s*(\d{9,11})""")

    private val SERVER = Regex("""changeStream\((\d+)\)">\s*([^<]*?)\s*<""")
    private val EMBED = Regex("""src="(https?://[^"]+/new-stream-embed/)\d+""")

    // atob('<base64>') holds the stream URL.
    private val ATOB = Regex("""atob\('([A-Za-z0-9+/=]+)'\)""")
    private val M3U8 = Regex("""https?://[^"'\s]+\.m3u8[^"'\s]*""")
    private val VS = Regex("""\s+vs?\.?\s+""", RegexOption.IGNORE_CASE)

    // Listing entries that aren't fights; they are dropped.
    internal val NOT_A_FIGHT = Regex(
        """weigh[- ]?ins?|press conference|preview|media day|face[- ]?offs?|countdown""",
        RegexOption.IGNORE_CASE,
    )

    /** Fight nights reachable from the listing's category sections, loaded in parallel. */
    suspend fun schedule(now: Instant): List<Game> = coroutineScope {
        val items = PAGES.entries.map { (page, sport) ->
            async {
                // A listing page that fails to load gives no entries instead of failing the whole
                // schedule. Duplicates across pages are matched on the full URL, so the first page
                // in PAGES sets the sport.
                runCatching { ITEM.scan(Http.text("$BASE$page")).map { it to sport }.toList() }
                    .getOrDefault(emptyList())
            }
        }.awaitAll().flatten().distinctBy { (item, _) -> item.groupValues[1] }

        // each item needs one fetch for its countdown.
        items.map { (item, sport) ->
            async {
                val (url, category, title) = item.destructured
                // The listed time suffix is cut before cleaning, so "UFC 300: A vs B - 8:00 PM ET"
                // becomes "UFC 300: A vs B".
                val clean = Names.clean(Http.unescape(title).replace(LISTED_TIME, ""))
                if (clean.isEmpty() || NOT_A_FIGHT.containsMatchIn(clean)) return@async null
                // A failed fetch or a missing countdown drops the entry, since a Game cannot be
                // built without a start.
                val start = runCatching {
                    START.find(Http.text(url, referer = "$BASE/"))
                        ?.groupValues?.get(1)?.toLong()
                }.getOrNull()
                game(url, category, clean, sport, start?.let(Instant::ofEpochSecond) ?: return@async null)
            }
        }.awaitAll().filterNotNull().filter { now.isBefore(it.end) }
    }

    internal fun game(
        url: String,
        category: String,
        title: String,
        sport: Sport,
        start: Instant,
    ): Game {
        var promotion: String? = null
        val matchup: String
        val colon = title.indexOf(": ")
        // colon > 0 means a title that opens with ": " gets no empty promotion. "UFC 300: A vs B"
        // gives promotion "UFC 300" and matchup "A vs B".
        if (colon > 0) {
            promotion = title.substring(0, colon).trim()
            matchup = title.substring(colon + 2).trim()
        } else {
            matchup = title
        }
        val teams = matchup.split(VS)
        // "A vs B vs C" splits into three parts, so it counts as a card rather than one bout, and
        // the whole title goes in home.
        val singleBout = teams.size == 2 && teams.none(String::isBlank)
        // the pages carry no end time; ufc cards get longer
        val runHours = if (category == "ufc") 9L else 6L
        return Game(
            id = "buffstreams:${url.substringAfter("/title-game/")}",
            sport = sport,
            home = if (singleBout) teams[0].trim() else title,
            away = if (singleBout) teams[1].trim() else null,
            // without a single bout in the title, the sport stands in for the promotion
            competition = (if (singleBout) promotion else null)
                ?: sport.title.substringBefore(" /"),
            start = start,
            end = start.plus(Duration.ofHours(runHours)),
            refs = listOf(SourceRef(Source.BUFFSTREAMS, url)),
        )
    }

    suspend fun links(eventUrl: String): List<StreamLink> {
        val html = Http.text(eventUrl, referer = "$BASE/")
        // Pages with no embed iframe still get links built on the default embed base.
        val embed = EMBED.find(html)?.groupValues?.get(1) ?: DEFAULT_EMBED
        // Server ids are de-duplicated, so the numbering follows their first appearance in the
        // page.
        return SERVER.scan(html).map { it.groupValues[1] }
            .distinct()
            .mapIndexed { i, id ->
                StreamLink("BuffStreams ${i + 1}", "HD", "$embed$id", Source.BUFFSTREAMS, LinkSupport.SUPPORTED)
            }
            .toList()
    }

    /** Decode the embed page's atob() to its stream URL, falling back to a plain m3u8 link. Blocks on the network. */
    fun resolve(embedUrl: String): Resolved {
        val html = Http.textBlocking(embedUrl, referer = "$BASE/")
        val decoded = ATOB.find(html)
            ?.let { String(Base64.getDecoder().decode(it.groupValues[1]), Charsets.UTF_8) }
        // Decoded text that is not an http URL falls through to the plain m3u8 search.
        val stream = decoded?.takeIf { it.startsWith("http") }
            ?: M3U8.find(html)?.value
            ?: throw UnsupportedHostException(Http.host(embedUrl))
        // Referer and Origin come from the embed host, not from BASE.
        val origin = Http.origin(embedUrl)
        return Resolved(stream, mapOf(
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
            "Referer" to "$origin/",
            "Origin" to origin,
            "Accept" to "*/*",
        ))
    }
}
