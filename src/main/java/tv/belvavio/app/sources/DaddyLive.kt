/*
 * Scrapes a sports streaming site's schedule page into Game objects, builds a channel catalogue
 * from its 24/7 channel page, and turns channel references into StreamLinks. schedule cuts the
 * page into day segments, then category blocks, then events. Each event becomes a game through
 * game, which builds SourceRef strings with channelRef. link later splits such a string back into
 * a URL and a display name. ids keeps a name-to-id map built from catalogue in a shared six-hour
 * cache.
 */
package tv.belvavio.app.sources

import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

import tv.belvavio.app.model.Game
import tv.belvavio.app.model.LinkSupport
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.SourceRef
import tv.belvavio.app.model.Sport
import tv.belvavio.app.model.StreamLink
import tv.belvavio.app.net.Http
import tv.belvavio.app.net.scan

// DaddyLive: schedule scraping, channel catalogue and stream links.
object DaddyLive {
    const val BASE = "https://thedaddy.li"

    @Volatile
    private var idsCache: Pair<Long, Map<String, String>>? = null

    /**
     * sportOf takes the first pattern that matches, so list order decides ties. All patterns
     * except the football one are anchored to the start of the category. The football pattern can
     * match anywhere, so a category that merely contains "Premier League" still maps to football.
     */
    private val CATEGORIES = listOf(
        "^Rugby League" to Sport.RUGBY_LEAGUE,
        "^Rugby Union" to Sport.RUGBY_UNION,
        "^Aussie rules" to Sport.AFL,
        "^Cricket" to Sport.CRICKET,
        "^MMA|^UFC" to Sport.MMA,
        "^Boxing" to Sport.BOXING,
        "Soccer|Football \\(Soccer\\)|Champions League|Premier League" to Sport.FOOTBALL,
        "^NBA|^Basketball|Euroleague" to Sport.BASKETBALL,
        "^Am\\. Football \\(NFL\\)" to Sport.NFL,
        "^NHL|^Ice Hockey" to Sport.ICE_HOCKEY,
        "^Baseball \\(MLB\\)" to Sport.BASEBALL,
        "^Tennis" to Sport.TENNIS,
        "^Golf" to Sport.GOLF,
        "^Darts" to Sport.DARTS,
        "^Horse Racing" to Sport.HORSE_RACING,
        "^Motorsport" to Sport.MOTORSPORT,
    ).map { Regex(it.first, RegexOption.IGNORE_CASE) to it.second }

    // Events in a category with no known sport count as MMA when the title
    // names one of these promotions.
    private val MMA_TITLE = Regex("\\b(UFC|PFL|Bellator)\\b", RegexOption.IGNORE_CASE)

    // Sports whose games this source adds to the schedule.
    val ADDS_GAMES = setOf(
        Sport.RUGBY_LEAGUE, Sport.RUGBY_UNION, Sport.AFL,
        Sport.CRICKET, Sport.MMA, Sport.BOXING,
    )

    /**
     * Expected event length in hours, added to the start to give Game.end. Sports not listed here
     * fall back to three hours in game.
     */
    private val HOURS = mapOf(Sport.RUGBY_LEAGUE to 2L, Sport.RUGBY_UNION to 2L, Sport.AFL to 3L,
        Sport.CRICKET to 8L, Sport.MMA to 4L, Sport.BOXING to 5L,
        Sport.FOOTBALL to 2L, Sport.NFL to 4L, Sport.BASEBALL to 4L)

    /**
     * Case-insensitive whole-word match on country codes and channel names. It is used to put
     * English-language channels first, and callers outside the object reach it through isEnglish.
     */
    internal val ENGLISH = Regex(
        "\\b(AU|UK|USA|US|NZ|Australia|Fox (League|Footy|Cricket)|Sky Sports?|TNT Sports|ESPN|Viaplay Sports \\d UK|beIN SPORTS (USA|Australia)|CBS|NBC|ABC|TSN|Sportsnet|UFC Fight Pass|Paramount|ENG)\\b",
        RegexOption.IGNORE_CASE,
    )

    // ---- schedule parsing ----

    suspend fun schedule(now: Instant): List<Game> {
        val html = Http.text("$BASE/")
        val out = mutableListOf<Game>()
        // All day headings are collected first so that each day's segment can run up to the start
        // of the next heading.
        val days = DAY.scan(html).toList()
        days.forEachIndexed { i, day ->
            val raw = day.groupValues[1].substringBefore(" - ")
            // Strips ordinal suffixes from day numbers, so "3rd" becomes "3", which lets the DATES
            // patterns parse the heading.
            val clean = raw.replace(Regex("(\\d)[a-zA-Z]+\\b"), "$1").trim()
            // Tries each formatter in turn. A heading that none can parse skips that whole day.
            val date = DATES.firstNotNullOfOrNull { runCatching { LocalDate.parse(clean, it) }.getOrNull() }
                ?: return@forEachIndexed
            // Keeps only days whose UTC midnight lies within two days of now, in either direction.
            if (Duration.between(date.atStartOfDay().toInstant(ZoneOffset.UTC), now).abs().toDays() > 2) return@forEachIndexed
            val seg = html.substring(day.range.last,
                days.getOrNull(i + 1)?.range?.first ?: html.length)
            val cats = CATEGORY.scan(seg).toList()
            cats.forEachIndexed { j, cat ->
                val sport = sportOf(unescape(cat.groupValues[1]))
                val block = seg.substring(cat.range.last,
                    cats.getOrNull(j + 1)?.range?.first ?: seg.length)
                // Both values are reset for each category block. Once a time is earlier than the
                // one before it, every later event in that block also counts as the next day.
                var prev = LocalTime.MIN
                var dayOffset = 0L
                EVENT.scan(block).forEach { ev ->
                    val t = runCatching { LocalTime.parse(ev.groupValues[1].padStart(5, '0')) }
                        .getOrNull() ?: return@forEach
                    if (t.isBefore(prev)) dayOffset = 1   // past midnight, next calendar day
                    prev = t
                    // A category that maps to no sport still yields MMA events when the title
                    // names a listed promotion. Other events in that category are dropped.
                    val s = sport ?: if (MMA_TITLE.containsMatchIn(ev.groupValues[2])) Sport.MMA else null
                    if (s != null) {
                        // Event times on the page are treated as UTC.
                        val start = date.plusDays(dayOffset).atTime(t).toInstant(ZoneOffset.UTC)
                        game(s, start, ev.groupValues[2], ev.groupValues[3], now)?.let(out::add)
                    }
                }
            }
        }
        return out
    }

    private fun game(sport: Sport, start: Instant, rawTitle: String, channels: String,
                     now: Instant): Game? {
        val title = Names.clean(unescape(rawTitle))
        // Titles containing the whole word TBC are not turned into games.
        if (title.contains(Regex("\\bTBC\\b"))) return null
        val end = start.plus(Duration.ofHours(HOURS[sport] ?: 3))
        // Games that have already ended are dropped. For example, a rugby game starting at 10:00
        // ends at 12:00, so it is skipped when now is 12:00 or later.
        if (now >= end) return null
        // Pairs each channel id with its cleaned name. Duplicate ids keep their first occurrence,
        // and an event with no channel links yields no game.
        val refs = CHANNEL.scan(channels)
            .map { it.groupValues[1] to Names.clean(unescape(it.groupValues[2])) }
            .distinctBy { it.first }.toList()
        if (refs.isEmpty()) return null
        // Takes the text before " : " as the competition name, with "(Main Card)" removed. For
        // example, "Event (Main Card) : A vs B" gives "Event". Without the separator it is empty,
        // and the label or the sport title is used instead.
        val sub = title.substringBefore(" : ", "").replace(Regex("\\s*\\(Main Card\\)", RegexOption.IGNORE_CASE), "").trim()
        // The flag is false only for MMA and boxing.
        val (home, away) = Names.teams(title, sport != Sport.MMA && sport != Sport.BOXING)
        if (home.isEmpty()) return null
        // The id combines the start in epoch seconds, the first channel id after deduplication,
        // and the lowercased home name. Repeated scrapes of the same event therefore produce the
        // same id.
        return Game(
            id = "daddylive:${start.epochSecond}:${refs.first().first}:${home.lowercase()}",
            sport = sport,
            home = home, away = away,
            competition = sub.ifEmpty { Names.label(title) ?: sport.title },
            start = start, end = end,
            // English channels first; the stable sort keeps the page's order
            // within each group.
            refs = refs.sortedBy { !ENGLISH.containsMatchIn(it.second) }
                .map { SourceRef(Source.DADDYLIVE, channelRef(it.first, it.second)) },
        )
    }

    fun isEnglish(channel: String) = ENGLISH.containsMatchIn(channel)

    fun channelUrl(id: String) = "$BASE/watch.php?id=$id"

    /**
     * The fragment carries the URL-encoded channel name, which link decodes back into the display
     * name.
     */
    fun channelRef(id: String, name: String) = channelUrl(id) + "#" + URLEncoder.encode(name, "UTF-8")

    // ---- channel catalogue ----

    private val CHANNELS_MIRRORS = listOf("https://thedaddy.pk", "https://thedaddy.li", "https://daddylive.dad")

    private val CH_CARD = Regex(
        "href=\"/watch\\.php\\?id=(\\d+)\"[^>]*>\\s*<div class=\"card__title\">([^<]+)</div>", RegexOption.DOT_MATCHES_ALL)

    // Lowercased channel name → channel id, cached for six hours.
    suspend fun ids(): Map<String, String> {
        val c = idsCache
        // Uses the cache only when it is under six hours old (6 × 3,600,000 ms) and not empty.
        if (c != null && System.currentTimeMillis() - c.first < 6 * 3_600_000 && c.second.isNotEmpty())
            return c.second
        // Catalogue slugs are "dl-" plus the id, so removing the prefix gives back the bare id
        // used in channelUrl.
        val map = catalogue().associate { it.name.lowercase() to it.slug.removePrefix("dl-") }
        // Empty results are not cached, so the next call fetches again.
        if (map.isNotEmpty()) idsCache = System.currentTimeMillis() to map
        return map
    }

    suspend fun catalogue(): List<FtaChannel> {
        // Try each mirror in turn until one returns channel cards.
        var html = ""
        // If no mirror returns channel cards, html holds the last response or an empty string, and
        // the catalogue comes back empty.
        for (m in CHANNELS_MIRRORS) {
            html = runCatching { Http.text("$m/24-7-channels.php") }.getOrDefault("")
            if (html.contains("card__title")) break
        }
        val seen = HashSet<String>()
        // Channel numbers start at 1000 and increase only for channels that are kept.
        var n = 1000
        return CH_CARD.scan(html).mapNotNull { m ->
            val id = m.groupValues[1]
            // A card whose id has already been seen is skipped.
            if (!seen.add(id)) return@mapNotNull null
            val name = unescape(m.groupValues[2].trim())
            if (ChannelTag.foreign(name)) return@mapNotNull null
            // Channels for which ChannelTag finds no country are left out.
            val country = ChannelTag.country(name).ifEmpty { return@mapNotNull null }
            FtaChannel("dl-$id", n++, name, country, ChannelTag.categories(name),
                null, channelUrl(id), emptyList(), Source.DADDYLIVE)
        }.toList()
    }

    /**
     * A ref without "#" gives an empty decoded name, so the default label is used. The URL is
     * everything before "#".
     */
    fun link(ref: String) = StreamLink(
        name = URLDecoder.decode(ref.substringAfter('#', ""), "UTF-8")
            .ifEmpty { "DaddyLive" },
        quality = "HD",
        url = ref.substringBefore('#'),
        source = Source.DADDYLIVE,
        support = LinkSupport.SUPPORTED,
    )

    /**
     * Trims the category before matching. Returns null when no pattern matches.
     */
    private fun sportOf(category: String) =
        CATEGORIES.firstOrNull { it.first.containsMatchIn(category.trim()) }?.second

    /**
     * Replaces only these four HTML entities; any other entity stays as written.
     */
    private fun unescape(s: String) = s.replace("&amp;", "&").replace("&#039;", "'")
        .replace("&#39;", "'").replace("&quot;", "\"")

    // ---- fixed sports channel list ----

    // (id, channel number, name)
    val SPORTS_CHANNELS = listOf(
        Triple("369", 501, "Fox Cricket"), Triple("820", 502, "Fox League"),
        Triple("821", 503, "Fox Sports 503"), Triple("822", 504, "Fox Footy"),
        Triple("823", 505, "Fox Sports 505"), Triple("824", 506, "Fox Sports 506"),
        Triple("825", 507, "Fox Sports 507"), Triple("491", 511, "beIN Sports 1"),
        Triple("492", 512, "beIN Sports 2"), Triple("493", 513, "beIN Sports 3"),
        Triple("587", 570, "Sky Sport Select NZ"),
    ) + (1..9).map { Triple((587 + it).toString(), 570 + it, "Sky Sport $it NZ") }

    /**
     * Names containing "NZ" are assigned country NZ. All others are assigned AU.
     */
    fun sportsChannels(): List<FtaChannel> = SPORTS_CHANNELS.map { (id, num, name) ->
        FtaChannel("dl-$id", num, name, if (name.contains("NZ")) "NZ" else "AU",
            setOf(ChCategory.SPORT), null, channelUrl(id), emptyList(), Source.DADDYLIVE)
    }

    private val DAY = Regex("schedule__dayTitle\">([^<]*)")
    private val CATEGORY = Regex("card__meta\">([^<]*)")
    /**
     * The groups are the event time, the event title and the raw channel HTML. The lazy
     * quantifiers keep each match within a single event.
     */
    private val EVENT = Regex(
        "data-time=\"(\\d{1,2}:\\d{2})\".*?schedule__eventTitle\">([^<]*)<.*?schedule__channels\">(.*?)</div>",
        RegexOption.DOT_MATCHES_ALL)
    private val CHANNEL = Regex("href=\"/watch\\.php\\?id=(\\d+)\"[^>]*>([^<]*)</a>")

    // Day titles with short or full month names, ordinal suffixes already stripped
    private val DATES = listOf("EEEE d MMM yyyy", "EEEE d MMMM yyyy").map {
        // Locale.ENGLISH makes day and month names parse the same way whatever the device locale
        // is.
        DateTimeFormatter.ofPattern(it, Locale.ENGLISH)
    }
}
