package tv.belvavio.app.data

import java.net.URLDecoder
import java.text.Normalizer
import java.time.Duration
import java.time.Instant
import kotlin.math.absoluteValue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import tv.belvavio.app.model.Game
import tv.belvavio.app.model.LinkSupport
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.Sport
import tv.belvavio.app.model.StreamLink
import tv.belvavio.app.net.RemoteConfig
import tv.belvavio.app.sources.BoxSite
import tv.belvavio.app.sources.CdnLive
import tv.belvavio.app.sources.CricWatch
import tv.belvavio.app.sources.DaddyLive
import tv.belvavio.app.sources.FreeToAir
import tv.belvavio.app.sources.MmaBox
import tv.belvavio.app.sources.RugbyBox
import tv.belvavio.app.sources.SportBox
import tv.belvavio.app.sources.StreamFree
import tv.belvavio.app.sources.VipRow
import tv.belvavio.app.stream.EmbedResolver
import tv.belvavio.app.stream.LinkRanker

/**
 * Combines the schedule sources into the one listing the screens show.
 * Games that are not kept in English are dropped from the listing.
 */
object Repository {

    /**
     * Every source is fetched concurrently; if the VIP rows or a box site throws (the others give
     * empty lists), coroutineScope cancels the others and the whole schedule call fails.
     */
    suspend fun schedule(now: Instant = Instant.now()): List<Game> = coroutineScope {
        val vip = async { vipSchedule(now) }
        val boxes = listOf<BoxSite>(RugbyBox, MmaBox, CricWatch)
            .map { site -> async { boxSchedule(site, now) } }
        val daddy = async { daddySchedule(now) }
        val buff = async { buffSchedule(now) }
        val free = async { freeListing(now) }
        val backups =
            SportBox.ALL.map { box -> async { fetchBackupSchedule(box, now) } }
        val fta = async { ftaSchedule(now) }
        val espn = async { espnSchedule(now) }

        // VIP rows are awaited first because the sports they cover decide which DaddyLive games
        // may join.
        val vipGames = vip.await()
        // Sports already covered by the VIP rows
        val specialist = vipGames.map { it.sport }.toSet()
        val table = merge(vipGames, boxes.awaitAll().flatten())
        // A DaddyLive game passes if its sport is in ADDS_GAMES, or if the VIP rows lack that
        // sport and it is either not football or a wanted football competition.
        val withDaddy = merge(table, daddy.await()) { game ->
            game.sport in DaddyLive.ADDS_GAMES || (game.sport !in specialist &&
                (game.sport != Sport.FOOTBALL || VipRow.wantedFootball(game.competition)))
        }
        val withBuff = merge(withDaddy, buff.await())
        val feed = free.await()
        // A null feed gives no grid games and no channels.
        val withGrid = merge(withBuff, feed?.games ?: emptyList()) { game ->
            game.sport != Sport.FOOTBALL || VipRow.wantedFootball(game.competition)
        }
        val withChannels = StreamFree.addChannels(withGrid, feed?.channels ?: emptyList(), now)
        val withVariants = CdnLive.addChannels(withChannels, now)
        val withBackups = merge(withVariants, backups.awaitAll().flatten()) { false }
        val withEspn = merge(withBackups, espn.await()) { false }
        // Games whose englishOnly() is null are dropped before sorting by start.
        merge(withEspn, fta.await()).mapNotNull { englishOnly(it) }.sortedBy { it.start }
    }

    /** Suffix marking a link as a whole TV channel rather than a feed for the game. */
    private const val TV_CHANNEL = " · TV channel"

    private val linkCache = HashMap<String, Pair<Long, List<StreamLink>>>()

    /** Drops refs from switched-off sources, and daddylive/cdnlive refs whose
     *  URL-encoded fragment names a foreign channel. Null only when nothing is left. */
    internal fun englishOnly(g: Game): Game? {
        val kept = g.refs.filter { ref ->
            if (RemoteConfig.isOff(ref.source.name)) return@filter false
            if ((ref.source == Source.DADDYLIVE || ref.source == Source.CDNLIVE) && '#' in ref.url) {
                // URLDecoder also turns '+' into a space before the name test.
                val feed = URLDecoder.decode(ref.url.substringAfter('#'), "UTF-8")
                if (foreignName(feed)) return@filter false
            }
            true
        }
        // When nothing is dropped, the same instance comes back.
        if (kept.size == g.refs.size) return g
        return if (kept.isEmpty()) null else g.copy(refs = kept)
    }

    /** Links for one event from all match-lookup sources, cached for [maxAgeMs]
     *  so flipping back and forth does not re-scrape. */
    suspend fun links(game: Game, maxAgeMs: Long = 45_000L): List<StreamLink> {
        // The cache holds raw links. Ranking runs on every call, so broadcast order and daddylive
        // status are current even on a hit.
        synchronized(linkCache) {
            linkCache[game.id]?.let { (t, v) ->
                if (System.currentTimeMillis() - t < maxAgeMs) return ranked(game, v)
            }
        }
        // The fetch runs outside the lock, so concurrent calls for one game may each fetch. The
        // later write wins.
        return coroutineScope { fetchLinks(game) }.also {
            synchronized(linkCache) { linkCache[game.id] = System.currentTimeMillis() to it }
        }.let { ranked(game, it) }
    }

    /** Numbered UFC events and Fight Nights. */
    private val UFC_CARD = Regex("\\bUFC (\\d+|Fight Night)\\b", RegexOption.IGNORE_CASE)

    /** Names that mark a per-game feed rather than a whole channel. */
    internal val GAME_FEED = Regex("^Event\\b|\\b(League Pass|Gamecenter)\\b|^link \\d+$", RegexOption.IGNORE_CASE)

    /** UFC numbered cards and Fight Nights, whose links get extra ranking. */
    fun headline(game: Game): Boolean =
        game.sport == Sport.MMA && UFC_CARD.containsMatchIn("${game.competition} ${game.home}")

    private fun ranked(game: Game, list: List<StreamLink>): List<StreamLink> {
        val ordered = FreeToAir.inBroadcastOrder(list.filterNot(::foreign), Instant.now())
            .sortedBy { if (tvChannel(game, it)) 0 else 1 }
        val sorted = if (headline(game)) LinkRanker.sort(ordered, ::english) { tvChannel(game, it) } else ordered
        // With daddylive down, its links go last.
        val dliveLast = if (EmbedResolver.dliveDown()) sorted.sortedBy { it.source == Source.DADDYLIVE } else sorted
        return dliveLast.map { if (tvChannel(game, it)) it.copy(name = it.name + TV_CHANNEL) else it }
    }

    /** Whether a link is a whole TV channel rather than a feed for this game. */
    internal fun tvChannel(game: Game, link: StreamLink): Boolean {
        // Links already renamed with the suffix still count as channels.
        if (link.name.endsWith(TV_CHANNEL)) return true
        return when (link.source) {
            // On MMA nights, UFC Fight Pass or Paramount+ on cdnlive is the fight feed rather than
            // a channel.
            Source.CDNLIVE -> game.sport != Sport.MMA || UFC_HOME !in link.name
            Source.DADDYLIVE, Source.VIPROW -> GAME_FEED !in link.name &&
                (game.sport != Sport.MMA || UFC_HOME !in link.name)
            Source.STREAMFREE -> "(StreamFree)" in link.name
            else -> false
        }
    }

    /** Services carrying UFC itself; on MMA nights these are not plain TV channels. */
    private val UFC_HOME = Regex("UFC Fight Pass|Paramount\\+")

    /** Bracketed language tags in a link name. */
    private val OTHER_LANGUAGE =
        Regex("\\((Spanish|Portuguese|German|French|Italian|Arabic|Russian|Polish)\\)", RegexOption.IGNORE_CASE)

    internal fun english(link: StreamLink): Boolean =
        if (link.source == Source.DADDYLIVE) DaddyLive.isEnglish(link.name) else OTHER_LANGUAGE !in link.name

    /** A trailing box of capitalized words such as "(French)", except "(HD)" and "(SD)". */
    private val BOX_LANGUAGE = Regex("\\((?!HD\\)|SD\\))[A-Z][a-z]+(?: [A-Z][a-z]+)*\\)$")

    private val FOREIGN = Regex(
        "\\b(Brasil|Brazil|Portugal|Poland|Polsat|Russia|Match TV|France|French|RMC|Deportes|" +
        "Español|Espanol|Spain|España|Mexico|Argentina|Movistar|Italy|Italia|Germany|Deutschland|" +
        "Serbia|Croatia|Bulgaria|Romania|Hungary|Czech|Slovakia|Slovenia|Greece|Cosmote|Nova Sport|" +
        "Cyprus|Cytavision|Israel|Turkey|Türkiye|Netherlands|Ziggo|Belgium|Arabic|AD Sports|" +
        "Arena Sports?|Sport ?Klub|TVA Sports|Viasat|V Sport|Denmark|Sweden|Norway|Finland|" +
        "Ukraine|Bosnia|Albania|Japan|China|Korea|Vietnam|Thailand|Indonesia|" +
        "Polish|Portuguese|Spanish|German|Italian|Russian|Turkish|Greek|" +
        "Baloncesto|F[uú]tbol|" +
        "Canal(?=\\+)|beIN Sports MENA|DAZN (?:ES|DE|IT|PT)|Eleven Sports? (?:PT|BE|PL)|ORF|SRF|RTS|RAI)\\b",
        RegexOption.IGNORE_CASE,
    )

    /** Country codes, word-bounded and case-sensitive. */
    private val FOREIGN_CODE = Regex(
        "\\b(DE|CZ|NL|PL|PT|ES|FR|BR|TR|GR|HR|RS|RO|BG|HU|SK|SI|IL|RU|SE|DK|NO|FI|" +
            "ESP|POR|ARG|MEX|BRA|FRA|ITA|GER)\\b",
    )

    /** Cyrillic script. */
    private val CYRILLIC = Regex("[\\u0400-\\u04FF]")

    fun foreign(l: StreamLink): Boolean = foreignName(l.name)

    private fun foreignName(name: String): Boolean =
        BOX_LANGUAGE.containsMatchIn(name) || FOREIGN.containsMatchIn(name) ||
            FOREIGN_CODE.containsMatchIn(name) || CYRILLIC.containsMatchIn(name)

    /** For a live headline card, measures its English links: every daddylive
     *  link plus the first two of each other source. */
    suspend fun rank(game: Game) {
        // Only live headline cards are measured.
        if (!headline(game)) return
        if (!game.isLive(Instant.now())) return
        val englishLinks = playable(links(game)).filter(::english)
        val daddy = englishLinks.filter { it.source == Source.DADDYLIVE }
        val rest = englishLinks.filter { it.source != Source.DADDYLIVE }
            .groupBy { it.source }.values.flatMap { it.take(2) }
        LinkRanker.measure(daddy + rest)
    }

    /** Lower is better picture. */
    internal fun pictureRank(link: StreamLink): Int = when {
        // FTA ranks ahead of everything.
        link.source == Source.FTA -> -1
        link.source == Source.DADDYLIVE -> 0
        link.source == Source.CDNLIVE -> 0
        link.source == Source.VIPROW && "/play/" in link.url -> 0
        link.source == Source.VIPROW -> 1
        link.source == Source.STREAMFREE -> 2
        else -> 3
    }

    /** Daddylive mirrors share the numeric channel id, so both map to one key. */
    private val DLIVE_ID = Regex("(?:todaystreams\\.cc/play/|(?:dlive\\.sx|thedaddy\\.li)/watch\\.php\\?id=)(\\d+)")
    /**
     * E.g. "dlive.sx/watch.php?id=51" gives "dlive:51".
     */
    internal fun dliveChannel(url: String): String? = DLIVE_ID.find(url)?.groupValues?.get(1)?.let { "dlive:$it" }

    private val RUGBY = setOf(Sport.RUGBY_LEAGUE, Sport.RUGBY_UNION)

    /** Fight sports: a wider start window, and the earliest start wins on merge. */
    private val FIGHTS = setOf(Sport.MMA, Sport.BOXING)

    /** Fight card segment named in a title. */
    private val CARD = Regex("prelims|main card|undercard", RegexOption.IGNORE_CASE)
    private val WHEELCHAIR = Regex("wheelchair", RegexOption.IGNORE_CASE)
    private val WOMEN = Regex("\\b(?:w|women'?s?|nrlw|aflw)\\b", RegexOption.IGNORE_CASE)
    private val STOP = setOf("w", "women", "womens", "wheelchair", "rlwc", "rugby", "rlfc", "rfc", "fc", "club", "the", "team")

    /** Nicknames mapped to the country or club they stand for. */
    private val NICKNAMES = mapOf("kiwis" to "new zealand", "kiwi ferns" to "new zealand", "kangaroos" to "australia", "jillaroos" to "australia", "gws" to "greater western sydney")

    /** Folds [box] games into [vip]: a match from a source the vip game lacks adds
     *  its refs; an unmatched game is appended when [addUnmatched] allows it. */
    internal fun merge(vip: List<Game>, box: List<Game>, addUnmatched: (Game) -> Boolean = { true }): List<Game> {
        val out = vip.toMutableList()
        for (g in box) {
            // Each box game must carry at least one ref, or first() throws. The first ref's source
            // stands for the whole game when matching.
            val src = g.refs.first().source
            // A vip game that already holds a ref from this source is skipped, so two box games
            // from one source never fold into the same vip game. The earliest candidate in list
            // order wins.
            val i = out.indexOfFirst { v -> v.refs.none { it.source == src } && sameFixture(v, g) }
            if (i < 0) {
                if (addUnmatched(g)) out += g
                continue
            }
            val v = out[i]
            // When vip cannot tell which rugby code a competition is, the box game's league or
            // union label is kept.
            val sport = if (v.sport in RUGBY && g.sport in RUGBY && !VipRow.rugbyCodeKnown(v.competition)) g.sport else v.sport
            val start = if (v.sport in FIGHTS) minOf(v.start, g.start) else v.start
            val competition =
                if (v.sport in FIGHTS && g.competition.startsWith(v.competition + " ")) g.competition else v.competition
            out[i] = v.copy(
                sport = sport,
                competition = competition,
                start = start,
                end = maxOf(v.end, g.end),
                refs = g.refs + v.refs,
            )
        }
        return out
    }

    private fun card(g: Game) = CARD.find("${g.home} ${g.competition}")?.value?.lowercase()

    private fun sameFixture(a: Game, b: Game): Boolean {
        if (a.sport != b.sport) {
            // Sources may file the same rugby game under league or union.
            if (a.sport !in RUGBY || b.sport !in RUGBY) return false
        }
        // Fight cards drift more than other fixtures.
        val window = if (a.sport in FIGHTS && a.away != null && b.away != null) 600 else 180
        if (Duration.between(a.start, b.start).toMinutes().absoluteValue > window) return false
        // A title naming no card segment counts as the main card.
        val ca = card(a) ?: "main card"; val cb = card(b) ?: "main card"
        if (ca != cb) return false
        val (wheelchairA, womensA) = markers(a)
        val (wheelchairB, womensB) = markers(b)
        if (wheelchairA != wheelchairB || womensA != womensB) return false
        val ah = norm(a.home); val aa = norm(a.away ?: "")
        val bh = norm(b.home); val ba = norm(b.away ?: "")
        // Home and away may be swapped between sources.
        return same(ah, bh) && same(aa, ba) || same(ah, ba) && same(aa, bh)
    }

    /** Wheelchair and women's fixtures must never merge with their open-grade twin;
     *  labels mark these variously ("women", "w", "nrlw", "aflw"). */
    private fun markers(g: Game): Pair<Boolean, Boolean> {
        val teams = "${g.home} ${g.away ?: ""}"
        // Wheelchair may appear in the competition too. The women's marker is read only from team
        // names.
        return WHEELCHAIR.containsMatchIn("$teams ${g.competition}") to WOMEN.containsMatchIn(teams)
    }

    private fun norm(s: String): String {
        val plain = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
        // Accents are removed first, then stop words. E.g. "The Kiwis" gives "kiwis", which the
        // nickname table turns into "new zealand".
        val key = plain.replace(Regex("[^a-z0-9]+"), " ").split(' ').filter { it.isNotEmpty() && it !in STOP }.joinToString(" ")
        return NICKNAMES[key] ?: key
    }

    /**
     * An empty name matches only another empty name. Otherwise containment or a shared first word
     * of four or more letters matches, so "manly sea eagles" matches "manly warringah", but "st
     * george" never matches "st helens".
     */
    private fun same(a: String, b: String) = when {
        a.isEmpty() || b.isEmpty() -> a == b
        a == b || a.contains(b) || b.contains(a) -> true
        else -> a.substringBefore(' ').let { ah ->
            val bh = b.substringBefore(' ')
            ah.length >= 4 && ah == bh
        }
    }

    /** Links whose support is not UNSUPPORTED. */
    fun playable(links: List<StreamLink>): List<StreamLink> =
        links.filter { it.support != LinkSupport.UNSUPPORTED }
}
