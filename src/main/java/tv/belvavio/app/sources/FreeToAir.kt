/*
 * Builds a channel list and a list of sport games from a gzipped JSON channel feed and a gzipped
 * XMLTV guide, each tried at one URL and then at a second. channels() reads baseChannels(), which
 * caches the picked feed channels together with pay-TV channels from DaddyLive and CdnLive that
 * payTv() pairs up, and the Pluto, Plex and Samsung channels. It then applies remote switches and
 * fills empty programme lists. sportGames() streams the guide through guide(), keeps upcoming sport
 * airings that name two teams, stitches repeat airings of one game, and encodes each as a ref that
 * link() turns back into a StreamLink. Both caches are timestamped pairs in @Volatile
 * fields, so a refresh replaces the whole pair at once.
 */
package tv.belvavio.app.sources

import java.io.ByteArrayInputStream
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

import tv.belvavio.app.model.Game
import tv.belvavio.app.model.LinkSupport
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.SourceRef
import tv.belvavio.app.model.Sport
import tv.belvavio.app.model.StreamLink
import tv.belvavio.app.net.Http
import tv.belvavio.app.net.RemoteConfig

/** Built-in free-to-air channels from a Sydney feed, merged with the pay-TV channels of the
 *  other live sources. */
object FreeToAir {

    /**
     * Each URL pair is tried in order: the second URL is fetched only when the call on the first
     * one throws.
     */
    private const val FEED = "https://i.tvguide.example/au/Sydney/tv.json.gz"
    private const val FEED_FALLBACK = "https://raw.githubusercontent.com/guidekeeper/i.tvguide.example/refs/heads/master/au/Sydney/tv.json.gz"
    private const val GUIDE = "https://i.tvguide.example/au/Sydney/epg.xml.gz"
    private const val GUIDE_FALLBACK = "https://raw.githubusercontent.com/guidekeeper/i.tvguide.example/refs/heads/master/au/Sydney/epg.xml.gz"

    /**
     * Epoch milliseconds paired with the merged channel list. base writes it only when that list
     * is non-empty, so a fetch where every source fails leaves the previous list in place and the
     * next call retries.
     */
    @Volatile internal var cache: Pair<Long, List<FtaChannel>>? = null
    /**
     * Written after every guide read, even with an empty list, and trusted for a fixed 30 minutes
     * whatever maxAgeMs a caller passes to channels().
     */
    @Volatile internal var gamesCache: Pair<Long, List<Game>>? = null
    @Volatile internal var missingSamsung: Boolean = false

    /** The channels taken from the feed, by guide key, with their number and categories. */
    private val SPORT = ChCategory.SPORT
    private val NEWS = ChCategory.NEWS
    private val MOV = ChCategory.MOVIES
    private val ENT = ChCategory.ENTERTAINMENT
    private val KIDS = ChCategory.KIDS
    private val GEN = ChCategory.GENERAL
    /**
     * base maps this list in order and drops slugs missing from the feed, so this order is the
     * order of the free channels in the result.
     */
    internal val PICKS = listOf(
        Pick("mjh-abc-nsw", 2, setOf(GEN), "ABC TV"),
        Pick("mjh-sbs-sbst", 3, setOf(GEN), "SBS"),
        Pick("mjh-seven-syd", 7, setOf(GEN), "Seven"),
        Pick("mjh-channel-9-nsw", 9, setOf(GEN), "Channel 9"),
        Pick("mjh-10-nsw", 10, setOf(GEN), "10"),
        Pick("mjh-10peach-nsw", 11, setOf(ENT), "10 Comedy"),
        Pick("mjh-10bold-nsw", 12, setOf(ENT), "10 Drama"),
        Pick("mjh-10shake-nsw", 13, setOf(KIDS), "Nickelodeon"),
        Pick("mjh-abc-kids", 22, setOf(KIDS), "ABC Kids"),
        Pick("mjh-abc-me", 23, setOf(ENT), "ABC Entertains"),
        Pick("mjh-abc-news", 24, setOf(NEWS), "ABC NEWS"),
        Pick("mjh-abc-tv-plus", 25, setOf(ENT), "ABC Family"),
        Pick("mjh-sbs-2syd", 31, setOf(GEN), "SBS2"),
        Pick("mjh-sbs-4syd", 32, setOf(MOV), "SBS World Movies"),
        Pick("mjh-sbs-3syd", 33, setOf(ChCategory.LIFESTYLE), "SBS Food"),
        Pick("mjh-sbs-5nsw", 34, setOf(GEN), "NITV"),
        Pick("mjh-7two-syd", 72, setOf(ENT), "7two"),
        Pick("mjh-7mate-syd", 74, setOf(ENT), "7mate"),
        Pick("mjh-7flix-syd", 76, setOf(ENT), "7flix"),
        Pick("mjh-racing-fast", 78, setOf(SPORT), "Racing.com"),
        Pick("mjh-gem-nsw", 92, setOf(ENT), "9Gem"),
        Pick("mjh-go-nsw", 93, setOf(ENT), "9Go!"),
        Pick("mjh-7afl-fast", 101, setOf(SPORT), "7AFL"),
        Pick("mjh-mel3_event-fast", 102, setOf(SPORT), "AFLW"),
        Pick("mjh-cricketgold-fast", 103, setOf(SPORT), "Cricket Gold"),
        Pick("mjh-livgolfreplays-fast", 104, setOf(SPORT), "LIV Golf"),
        Pick("mjh-racingwa-fast", 105, setOf(SPORT), "Racing WA"),
        Pick("mjh-misc515-fast", 106, setOf(SPORT), "Greyhound Racing"),
        Pick("mjh-sbs-sb04", 107, setOf(SPORT), "Koori Knockout"),
        Pick("mjh-sky-racing-1", 108, setOf(SPORT), "Sky Racing 1"),
        Pick("mjh-sky-racing-2", 109, setOf(SPORT), "Sky Racing 2"),
        Pick("mjh-sky-racing-thoroughbred", 110, setOf(SPORT), "Sky Thoroughbred Central"),
        Pick("mjh-redbull-tv", 111, setOf(SPORT), "Red Bull TV"),
        Pick("mjh-cas41-fast", 201, setOf(ENT), "Bondi Rescue"),
        Pick("mjh-bordersecurityaustralia-fast", 202, setOf(ENT), "Border Security Australia"),
        Pick("mjh-csicrimesceneinvestigation-fast", 203, setOf(ENT), "CSI"),
        Pick("mjh-medicalnrescue-fast", 204, setOf(ENT), "Medical and Rescue"),
        Pick("mjh-ncis-fast", 205, setOf(ENT), "NCIS"),
        Pick("mjh-10-mtvridiculousness", 206, setOf(ENT), "MTV Ridiculousness"),
        Pick("mjh-10-adultanimation", 207, setOf(ENT), "Adult Animation"),
        Pick("mjh-10-prisoner-cell-block-h", 208, setOf(ENT), "Prisoner: Cell Block H"),
        // No fixed name: the feed's own label is shown.
        Pick("mjh-10-seasonalmovies", 209, setOf(MOV)),
        Pick("mjh-10-nick-jr", 301, setOf(KIDS), "Nick Jr Club"),
        Pick("mjh-10-nickteen", 302, setOf(KIDS), "NickTeen"),
        Pick("mjh-10-nicktoons", 303, setOf(KIDS), "NickToons"),
        Pick("mjh-10-nicktoons-90s", 304, setOf(KIDS), "NickToons 90s"),
        Pick("mjh-10-spongebobsquarepants", 305, setOf(KIDS), "SpongeBob SquarePants"),
    )

    /**
     * slug is both the key looked up in the feed JSON and the value matched against the guide's
     * channel attribute. name, when set, is the label that sportGames puts into game refs; when it
     * is null, the slug is used there instead.
     */
    internal class Pick(
        val slug: String,
        val number: Int,
        val categories: Set<ChCategory>,
        val name: String? = null,
    )

    /**
     * The default age is 30 minutes. Remote switches and guide lookups run after the cache read,
     * so a change to a switch applies on the next call without a refetch.
     */
    suspend fun channels(maxAgeMs: Long = 1_800_000L): List<FtaChannel> {
        val guide = ChannelGuide.cached()
        val free = FreeGuide.cached()
        return coroutineScope { baseChannels(maxAgeMs) }.mapNotNull(::switchedOn).map { ch ->
            val id = ch.guideId
            if (id != null) {
                // The free guide fills programmes only when the channel has none, so programmes
                // that came from the source are never replaced.
                free[id]?.takeIf { ch.programmes.isEmpty() }?.let { ch.copy(programmes = it) } ?: ch
            } else if (ch.source == Source.CDNLIVE || ch.source == Source.DADDYLIVE) {
                // Channels with no guide id from these two sources are matched by name and
                // country. Their own logo and programmes win when present.
                ChannelGuide.match(ch.name, ch.country, guide)?.let { e ->
                    ch.copy(logo = ch.logo ?: e.logo, programmes = ch.programmes.ifEmpty { e.programmes })
                } ?: ch
            } else ch
        }
    }

    /** Drops a channel whose source is switched off remotely, falling back to its backup, and
     *  drops a backup whose source is switched off. */
    private fun switchedOn(ch: FtaChannel): FtaChannel? {
        fun off(c: FtaChannel) = RemoteConfig.isOff(c.source.name)
        if (off(ch)) {
            val backup = ch.backup
            // Example: a channel whose source is off but whose backup's source is on is replaced
            // by the backup itself, keeping the backup's own fields.
            return if (backup != null && !off(backup)) backup else null
        }
        val backup = ch.backup
        // Clears a backup that points at a switched-off source while the channel itself stays.
        if (backup != null && off(backup)) return ch.copy(backup = null)
        return ch
    }

    private suspend fun base(maxAgeMs: Long): List<FtaChannel> = coroutineScope {
        val hit = cache
        // A cache hit younger than maxAgeMs is returned without any network call.
        if (hit != null && System.currentTimeMillis() - hit.first < maxAgeMs) return@coroutineScope hit.second
        // The three fetches run in parallel on the IO dispatcher. Any failure turns into an empty
        // list, so one dead source never fails the others.
        val daddy = async(Dispatchers.IO) { runCatching { DaddyLive.catalogue() }.getOrDefault(emptyList()) }
        val cdn = async(Dispatchers.IO) { runCatching { CdnLive.catalogue() }.getOrDefault(emptyList()) }
        val free = async(Dispatchers.IO) {
            runCatching { download(FEED) }
                .recoverCatching { download(FEED_FALLBACK) }
                .map { feed -> PICKS.mapNotNull { pick -> feed.optJSONObject(pick.slug)?.let { FtaChannel.fromPick(pick, it) } } }
                .getOrDefault(emptyList())
        }
        // Free channels always come first, followed by the pay-TV block.
        val all = free.await() + payTv(daddy.await(), cdn.await())
        if (all.isNotEmpty()) cache = System.currentTimeMillis() to all
        all
    }

    /** Pay-TV sports channels are numbered 500 to 999 and pair by number; the rest pair by
     *  country and guide name. */
    private fun payTvSports(c: FtaChannel) = c.number in 500..999

    /**
     * Example: number 503 gives "#503". A channel numbered 40, with country "AU" and a name for
     * which keys returns nothing, gives "AU:" plus the lowercased name.
     */
    private fun payTvKey(c: FtaChannel) = if (payTvSports(c))
        "#${c.number}" else "${c.country}:${ChannelGuide.keys(c.name).firstOrNull() ?: c.name.lowercase()}"

    /**
     * left collects the slugs of cdn channels already attached as backups. Sports channels come
     * from DaddyLive.sportsChannels(), and daddy entries with the same slug are dropped so they
     * are not listed twice. Sports channels keep their numbers and are sorted by them. The other
     * channels are renumbered from 1000 in daddy-then-cdn order. For example, two daddy channels
     * and one leftover cdn channel become 1000, 1001 and 1002.
     */
    internal fun payTv(daddy: List<FtaChannel>, cdn: List<FtaChannel>): List<FtaChannel> {
        // Each cdn feed may back only one channel; the ones left over are listed on their own.
        val byKey = HashMap<String, FtaChannel>()
        // On a duplicate key the first cdn channel wins. Later ones never enter byKey, so they
        // stay out of left and are listed on their own.
        cdn.forEach { byKey.putIfAbsent(payTvKey(it), it) }
        val left = HashSet<String>()
        fun withBackup(c: FtaChannel): FtaChannel =
            byKey[payTvKey(c)]?.takeIf { left.add(it.slug) }?.let { c.copy(backup = it) } ?: c
        val sports = DaddyLive.sportsChannels()
        val inSports = sports.mapTo(HashSet()) { it.slug }
        val sportsBacked = sports.map(::withBackup)
        val daddyBacked = daddy.filter { it.slug !in inSports }.map(::withBackup)
        // Only cdn channels never used as a backup remain, split by the 500–999 sports range.
        val (cdnSports, cdnOther) = cdn.filter { it.slug !in left }.partition(::payTvSports)
        return (sportsBacked + cdnSports).sortedBy { it.number } +
            (daddyBacked + cdnOther).mapIndexed { i, ch -> ch.copy(number = 1000 + i) }
    }

    /**
     * A non-2xx reply throws IOException, which lets the caller move to the fallback URL. A null
     * body becomes an empty array, which then fails in the JSONObject constructor.
     */
    internal fun download(url: String): JSONObject {
        val req = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36").build()
        val body = Http.client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("channel list HTTP ${r.code}")
            r.body?.bytes() ?: ByteArray(0)
        }
        // The body is decompressed only when it starts with the gzip magic bytes, so a body
        // already decoded by the client is parsed as it is.
        val text = if (body.size > 2 && body[0] == 0x1f.toByte() && body[1] == 0x8b.toByte())
            GZIPInputStream(ByteArrayInputStream(body)).use { it.readBytes() }.toString(Charsets.UTF_8)
        else body.toString(Charsets.UTF_8)
        return JSONObject(text)
    }

    // ── Sport games ────────────────────────────────────────────────────────────

    internal class Airing(val slug: String, val start: Instant, val stop: Instant, val title: String, val sub: String, val desc: String)

    private val ATTR_CHANNEL = """channel="([^"]+)"""".toRegex()
    private val ATTR_START = """start="([^"]+)"""".toRegex()
    private val ATTR_STOP = """stop="([^"]+)"""".toRegex()
    /**
     * Works on one line at a time: only the first such tag on a line is read, and only its text up
     * to the next '<'.
     */
    private val TAG = """<(title|sub-title|desc|category)[^>]*>([^<]*)<""".toRegex()

    /**
     * The first pattern that matches wins, so the order matters. "NRL Rugby League" also matches
     * the union pattern but is caught by the league entry above it.
     */
    internal val SPORTS = listOf(
        """rugby league|\bnrlw?\b|koori|murri""".toRegex(RegexOption.IGNORE_CASE) to Sport.RUGBY_LEAGUE,
        """rugby|wallabies""".toRegex(RegexOption.IGNORE_CASE) to Sport.RUGBY_UNION,
        """\baflw?\b""".toRegex(RegexOption.IGNORE_CASE) to Sport.AFL,
        """big bash|\bw?bbl\b|cricket|test match|\bodi\b|\bt20|sheffield shield""".toRegex(RegexOption.IGNORE_CASE) to Sport.CRICKET,
        """\bnfl\b""".toRegex(RegexOption.IGNORE_CASE) to Sport.NFL,
        """premier league|a-league|fa cup|champions league|australian championship|matildas|socceroos|football|soccer""".toRegex(RegexOption.IGNORE_CASE) to Sport.FOOTBALL,
        """\bw?nbl\b|\bw?nba\b|basketball""".toRegex(RegexOption.IGNORE_CASE) to Sport.BASKETBALL,
        """\bnhl\b""".toRegex(RegexOption.IGNORE_CASE) to Sport.ICE_HOCKEY,
        """\bmlb\b|baseball""".toRegex(RegexOption.IGNORE_CASE) to Sport.BASEBALL,
        """tennis""".toRegex(RegexOption.IGNORE_CASE) to Sport.TENNIS,
    )
    internal val SKIP = """replay|highlights|pre-?game|post[ -]?game|review|preview|classic|rewind|build-up|encore|delayed""".toRegex(RegexOption.IGNORE_CASE)
    /**
     * Example: "Swans v Giants" gives group 1 "Swans", group 2 "v" and group 3 "Giants", with the
     * outer spaces trimmed by the lazy groups. The separator is case-sensitive, so "Vs" does not
     * match.
     */
    internal val VERSUS = """^\s*(.+?)\s+(v|vs|V|VS|@)\.?\s+(.+?)\s*$""".toRegex()
    /**
     * Matches only uppercase whole words, so "tba" inside a team name is not rejected.
     */
    internal val UNKNOWN_TEAM = """\b(TBA|TBC|TBD)\b""".toRegex()
    internal val WOMEN = """\b(women'?s?|aflw|nrlw|wbbl|wnbl|wnba|w-league)\b""".toRegex(RegexOption.IGNORE_CASE)

    /**
     * Thirty minutes in milliseconds; within that window the guide is not fetched again.
     */
    private const val GRID_TTL = 1_800_000L
    private val STITCH_GAP: Duration = Duration.ofMinutes(30)   // two airings of one game count as one

    suspend fun sportGames(now: Instant): List<Game> = withContext(Dispatchers.IO) {
        gamesCache?.let { (ts, g) -> if (System.currentTimeMillis() - ts < GRID_TTL) return@withContext g }
        val channels = channels().filter { it.source == Source.FTA }.associateBy { it.slug }
        if (channels.isEmpty()) return@withContext emptyList()
        // A failure on the primary guide falls back to the second URL; when both fail there are
        // no games.
        val guide = runCatching { guide(GUIDE, channels.keys) }
            .getOrElse { runCatching { guide(GUIDE_FALLBACK, channels.keys) }.getOrNull() }
            ?: return@withContext emptyList()

        class Built(val key: String, val sport: Sport, val home: String, val away: String, val competition: String, val start: Instant, var end: Instant, val slugs: LinkedHashMap<String, MutableList<Pair<Instant, Instant>>>)
        val out = mutableListOf<Built>()
        // Sorted by start so the earliest airing creates the entry and later airings can only extend it.
        for (p in guide.sortedBy { it.start }) {
            if (SKIP.containsMatchIn("${p.title} ${p.sub} ${p.desc}")) continue
            // Airings with no sport keyword in the title or sub-title are dropped.
            val sport = SPORTS.firstOrNull { it.first.containsMatchIn("${p.title} ${p.sub}") }?.second ?: continue
            // The fixture after the last ": " or " - " of the sub-title is tried before the title,
            // and an airing that does not read as two teams in either one is dropped.
            val fixture = p.sub.substringAfterLast(": ").substringAfterLast(" - ")
            val vs = VERSUS.find(fixture) ?: VERSUS.find(p.title) ?: continue
            if (UNKNOWN_TEAM.containsMatchIn(vs.value)) continue
            val (a, op, b) = vs.destructured
            // With "@" the first team is the visitor, so the order is swapped.
            var home = if (op == "@") b else a
            var away = if (op == "@") a else b
            // The suffix stops a women's fixture from sharing a key with the men's one.
            if (WOMEN.containsMatchIn("${p.title} ${p.sub}")) { home = "$home W"; away = "$away W" }
            // Names are sorted so both orders give one key, e.g. "Swans v Lions" and "Lions @ Swans" both
            // end in "lions|swans".
            val key = "$sport:${listOf(home.lowercase(), away.lowercase()).sorted().joinToString("|")}"
            val existing = out.lastOrNull { it.key == key }
            if (existing != null) {
                // a later airing of a known fixture is only merged when it follows within the gap, otherwise it is dropped
                if (!p.start.isAfter(existing.end.plus(STITCH_GAP))) {
                    // The end only ever moves later.
                    if (p.stop.isAfter(existing.end)) existing.end = p.stop
                    existing.slugs.getOrPut(p.slug) { mutableListOf() }.add(p.start to p.stop)
                }
            } else {
                out += Built(key, sport, home.trim(), away.trim(), p.title, p.start, p.stop, linkedMapOf(p.slug to mutableListOf(p.start to p.stop)))
            }
        }
        // Each ref is the channel's stream URL, its name and its spans, in the format link() reads.
        out.filter { it.end.isAfter(now) }.map { b ->
            Game(
                "fta:${b.slugs.keys.first()}@${b.start.epochSecond}",
                b.sport,
                b.home,
                b.away,
                b.competition,
                b.start,
                b.end,
                b.slugs.mapNotNull { (slug, times) ->
                    channels[slug]?.let { ch -> SourceRef(Source.FTA, "${ch.master}#${ch.name}#" + times.joinToString(",") { (s, e) -> "${s.epochSecond}-${e.epochSecond}" }) }
                },
            )
        }.also { gamesCache = System.currentTimeMillis() to it }
    }

    /** A ref is "url#name#start-stop,start-stop…", times in epoch seconds. */
    fun link(ref: String): StreamLink {
        // split always yields at least one part, so parts[0] exists even for a ref without '#'. A
        // missing label gives an empty name, and a missing third part gives no spans.
        val parts = ref.split('#')
        // Spans that fail to parse are dropped. Example: "a#B#10-20,x,30-40" gives the url "a",
        // the label "B · Free TV" and the spans 10..20 and 30..40 in epoch seconds.
        val airs = parts.getOrNull(2).orEmpty().split(',').mapNotNull { span ->
            val from = span.substringBefore('-').toLongOrNull() ?: return@mapNotNull null
            val to = span.substringAfter('-').toLongOrNull() ?: return@mapNotNull null
            Instant.ofEpochSecond(from)..Instant.ofEpochSecond(to)
        }
        return StreamLink("${parts.getOrElse(1) { "" }} \u00b7 Free TV", "HD", parts[0], Source.FTA, LinkSupport.SUPPORTED, airs)
    }

    /** The links of the game that starts on the same channel shortly after this one ends. */
    suspend fun nextOnChannel(from: StreamLink, now: Instant): List<StreamLink>? {
        // Uses the latest end among the link's spans. A link with no spans gives null at once.
        val end = from.airs.maxOfOrNull { it.endInclusive } ?: return null
        // Example: an end at 20:00 accepts a next game starting from 19:55 to 20:30.
        val window = end.minus(Duration.ofMinutes(5))..end.plus(Duration.ofMinutes(30))
        for (game in sportGames(now)) {
            val links = game.refs.filter { it.source == Source.FTA }.map { link(it.url) }
            // The same url means the same channel, since refs lead with the guide slug. The first
            // game in sportGames order whose start falls in the window wins, even if a later one
            // is closer.
            val start = links.firstOrNull { it.url == from.url }?.airs?.minOfOrNull { it.start }
            if (start != null && start in window) return links
        }
        return null
    }

    fun inBroadcastOrder(links: List<StreamLink>, now: Instant): List<StreamLink> {
        // Only FTA links with at least one span are reordered. Everything else keeps its relative
        // order and follows them.
        val (aired, rest) = links.partition { it.source == Source.FTA && it.airs.isNotEmpty() }
        // With fewer than two such links the input is returned unchanged, order included.
        if (aired.size < 2) return links
        // Sorts by the earliest start among spans not yet over. A link whose spans have all ended
        // gets Instant.MAX and sinks to the end of the aired group.
        return aired.sortedBy { l -> l.airs.filter { it.endInclusive >= now }.minOfOrNull { it.start } ?: Instant.MAX } + rest
    }

    /** Sport airings of the given channels from the gzipped XMLTV guide, read line by line. */
    internal fun guide(url: String, slugs: Set<String>): List<Airing> {
        val req = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36").build()
        return Http.client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("guide HTTP ${r.code}")
            val body = r.body ?: throw IOException("empty guide")
            val out = ArrayList<Airing>()
            // Unlike download, the body is always read as gzip. useLines closes the reader when
            // the scan ends.
            GZIPInputStream(body.byteStream()).bufferedReader(Charsets.UTF_8).useLines { lines ->
                var title = ""
                var sub = ""
                var desc = ""
                var slug: String? = null
                var start: Instant? = null
                var stop: Instant? = null
                var sport = false
                for (line in lines) {
                    // A programme must open on one line with its attributes. Each opening resets
                    // every field, so nothing carries over from the previous programme.
                    if ("<programme " in line) {
                        // slug becomes null for channels outside slugs, which skips all lines up
                        // to the next opening.
                        slug = ATTR_CHANNEL.find(line)?.groupValues?.get(1)?.takeIf { it in slugs }
                        start = ATTR_START.find(line)?.groupValues?.get(1)?.let { xmltvTime(it) }
                        stop = ATTR_STOP.find(line)?.groupValues?.get(1)?.let { xmltvTime(it) }
                        title = ""
                        sub = ""
                        desc = ""
                        sport = false
                        continue
                    }
                    val current = slug ?: continue
                    if ("</programme>" in line) {
                        val s = start
                        val e = stop
                        // An airing is kept only if a category beginning with "Sport" was seen and
                        // both times parsed.
                        if (sport && s != null && e != null) out.add(Airing(current, s, e, title, sub, desc))
                        // Clearing slug skips any lines between this closing tag and the next
                        // opening.
                        slug = null
                    } else {
                        val m = TAG.find(line) ?: continue
                        val text = unescape(m.groupValues[2])
                        when (m.groupValues[1]) {
                            "title" -> title = text
                            "sub-title" -> sub = text
                            "desc" -> desc = text
                            "category" -> if (text.startsWith("Sport")) sport = true
                        }
                    }
                }
            }
            out
        }
    }

    /**
     * Expects 14 digits, a space and an offset such as +1000. Any other shape gives null, and the
     * airing is then dropped.
     */
    internal fun xmltvTime(s: String): Instant? =
        runCatching { OffsetDateTime.parse(s, DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z")).toInstant() }.getOrNull()

    /**
     * &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<". Numeric entities other
     * than &#39; are left as they are.
     */
    internal fun unescape(s: String): String =
        s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&")

}
