package tv.belvavio.app.data

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Builds MotoGP replays from Knaben torrent search results by reading the
 * torrent titles: one replay per Grand Prix, one video per session.
 */
internal object MotoGpReplays {

    // Results asked for in one search request.
    private const val PER_SEARCH = 300

    // Highest round number accepted.
    private const val MAX_ROUND = 25

    /**
     * A lower index ranks first, so 1080p beats 4K. quality() only returns these four, so indexOf
     * never gives -1.
     */
    private val QUALITY_ORDER = listOf("1080p", "720p", "4K", "SD")

    /** A Grand Prix and the words that name it in a title. */
    internal class Gp(val name: String, val place: String, words: String) {
        // The words are matched against the normalised lower-case title. The boundaries keep a
        // short word like usa from matching inside a longer one.
        val match = Regex("""\b(?:$words)\b""")
    }

    // The first Grand Prix whose words appear in a title wins.
    private val GPS = listOf(
        Gp("Thai", "Thailand", """thailand|thai|buriram"""),
        Gp("Brazilian", "Brazil", """brazil|brazilian|goiania"""),
        Gp("Americas", "Austin", """americas|united states|usa|cota|austin"""),
        Gp("Argentine", "Argentina", """argentina|argentine|termas"""),
        Gp("Qatar", "Qatar", """qatar|lusail"""),
        Gp("Catalan", "Barcelona", """catalunya|catalonia|catalan|barcelona"""),
        Gp("Aragon", "Aragon", """aragon|motorland"""),
        Gp("Valencia", "Valencia", """valencia|valenciana|ricardo tormo"""),
        Gp("Spanish", "Jerez", """spain|spanish|jerez"""),
        Gp("French", "Le Mans", """france|french|le mans"""),
        Gp("Italian", "Mugello", """italy|italian|mugello"""),
        Gp("Hungarian", "Hungary", """hungary|hungarian|balaton"""),
        Gp("Czech", "Brno", """czech|czechia|brno"""),
        Gp("Dutch", "Assen", """netherlands|dutch|assen"""),
        Gp("German", "Sachsenring", """germany|german|sachsenring"""),
        Gp("British", "Silverstone", """great britain|britain|british|silverstone"""),
        Gp("San Marino", "Misano", """san marino|misano|rimini"""),
        Gp("Austrian", "Austria", """austria|austrian|red bull ring|spielberg"""),
        Gp("Japanese", "Japan", """japan|japanese|motegi"""),
        Gp("Indonesian", "Indonesia", """indonesia|indonesian|mandalika"""),
        Gp("Australian", "Phillip Island", """australia|australian|phillip island"""),
        Gp("Malaysian", "Malaysia", """malaysia|malaysian|sepang"""),
        Gp("Portuguese", "Portugal", """portugal|portuguese|portimao"""),
    )

    // Order matters: the first session that matches a title wins, so a
    // sprint race counts as a sprint and a race weekend title as the race
    // only when nothing more specific matches.
    private val SESSIONS = listOf(
        Session.WARM_UP to Regex("""\bwarm ?up\b"""),
        Session.SPRINT to Regex("""\bsprint\b"""),
        Session.QUALI to Regex("""\b(?:qualifying|qualification|quali|q1|q2)\b"""),
        Session.PRACTICE to Regex("""\b(?:practice|fp\d?|p1|p2)\b"""),
        Session.RACE to Regex("""\b(?:race|grand prix)\b"""),
    )

    // Round: `r02`, `round 2`, `rd 2`, or `2026x02`.
    private val ROUND = Regex("""\b(?:r|round|rd) ?(\d{1,2})\b""")
    /**
     * Example: 2026x02 gives round 2. This is tried only when ROUND finds nothing.
     */
    private val YEAR_X = Regex("""\b\d{4}x(\d{1,2})\b""")

    /** Titles that are not MotoGP Grand Prix session coverage. */
    private val SKIP = Regex(
        """\b(?:moto2|moto3|motoe|highlights|preview|review|after the flag|magazine"""
            + """|documentary|press conference|launch|behind the scenes|unlimited|season review|best of)\b""",
    )

    // Titles with Cyrillic letters are skipped.
    private val CYRILLIC = Regex("[\u0400-\u04FF]")

    /**
     * The English locale keeps month names the same on every device.
     */
    private val DAY = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

    suspend fun list(page: Int): List<Replays.Replay> = withContext(Dispatchers.IO) {
        // Everything fits on one page.
        if (page > 1) return@withContext emptyList()
        val year = LocalDate.now().year
        // Early in a season, the previous season's replays are added after this season's ones.
        val replays = rounds(search(year), year)
        if (replays.size >= 2) return@withContext replays
        // Fewer than two Grands Prix this season: add the previous season.
        replays + rounds(search(year - 1), year - 1)
    }

    // Two pages of results for the season, fetched in parallel. A failed
    // page counts as empty; hits seen twice are kept once, by hash.
    private suspend fun search(year: Int): List<Knaben.Hit> = withContext(Dispatchers.IO) {
        // Offsets 0 and 300 give up to 600 hits per season.
        listOf(0, PER_SEARCH).map { from ->
            async { runCatching { Knaben.search("MotoGP $year", from, PER_SEARCH) }.getOrDefault(emptyList()) }
        }.awaitAll().flatten().distinctBy { it.hash }
    }

    internal fun rounds(hits: List<Knaben.Hit>, year: Int): List<Replays.Replay> {
        class Read(val hit: Knaben.Hit, val gp: Gp, val session: Session, val round: Int?, val torrent: Replays.Torrent)

        val reads = hits.mapNotNull { hit ->
            val n = normal(hit.title)
            /**
             * normal() pads the title with a leading space, so a year at the very start still
             * matches.
             */
            if (" $year" !in n) return@mapNotNull null
            if (CYRILLIC in hit.title) return@mapNotNull null
            if (SKIP.containsMatchIn(n)) return@mapNotNull null
            /**
             * Uploads under 200 MB or over 60 GB are dropped.
             */
            if (hit.bytes !in 200_000_000L..60_000_000_000L) return@mapNotNull null
            val gp = GPS.firstOrNull { it.match.containsMatchIn(n) } ?: return@mapNotNull null
            val session = SESSIONS.firstOrNull { it.second.containsMatchIn(n) }?.first
                ?: return@mapNotNull null
            Read(hit, gp, session, round(n), Replays.Torrent(
                hash = hit.hash,
                name = hit.title,
                bytes = hit.bytes,
                seeders = hit.seeders,
                quality = quality(n),
                from = from(n),
            ))
        }

        return reads
            .groupBy { it.gp }
            .map { (gp, members) ->
                // The most-seeded race upload dates the Grand Prix; without
                // a race, the newest upload does.
                val anchor = members.filter { it.session == Session.RACE }
                    .maxByOrNull { it.hit.seeders }?.hit?.date ?: members.maxOf { it.hit.date }
                // The round number seen most often.
                val round = members.mapNotNull { it.round }.groupingBy { it }.eachCount()
                    .maxByOrNull { it.value }?.key
                // Videos follow the Session declaration order, not the SESSIONS match order. Each
                // keeps at most six torrents, by QUALITY_ORDER rank and then by most seeders.
                val videos = members.groupBy { it.session }.toSortedMap()
                    .map { (session, rs) -> Replays.Video(
                        session.title,
                        rs.sortedWith(compareBy({ QUALITY_ORDER.indexOf(it.torrent.quality) }, { -it.hit.seeders }))
                            .take(6).map { Replays.Server(null, emptyList(), it.torrent) },
                    ) }
                // The anchor travels with each replay only to sort Grands Prix newest first. The
                // id reads like motogp:2026:san-marino. The subtitle is "Round 2 · " plus the day,
                // or just the day when no round was read.
                anchor to Replays.Replay(
                    Replays.Site.MOTOGP,
                    "motogp:$year:${gp.name.lowercase().replace(' ', '-')}",
                    "${gp.name} Grand Prix",
                    listOfNotNull(round?.let { "Round $it" }, DAY.format(anchor.atZone(ZoneId.systemDefault()))).joinToString(" · "),
                    null,
                    videos,
                    short = gp.place,
                )
            }
            .sortedByDescending { it.first }
            .map { it.second }
    }

    // Lower-cases the title, turns separators into single spaces and pads
    // it with a space on both ends.
    private fun normal(title: String) =
        " " + title.lowercase().replace(Regex("""[._\-()\[\],]+"""), " ").replace(Regex("""\s+"""), " ") + " "

    /** The first round number in the title, if it lies within 1..MAX_ROUND. */
    private fun round(n: String): Int? =
        (ROUND.find(n) ?: YEAR_X.find(n))?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it in 1..MAX_ROUND }

    /**
     * 4K is tested first, so a title naming both 2160p and 1080p counts as 4K. 1080p and 720p are
     * plain substrings, so they match without word boundaries.
     */
    private fun quality(n: String): String = when {
        n.contains(Regex("""\b(?:2160p|4k|uhd)\b""")) -> "4K"
        n.contains("1080p") -> "1080p"
        n.contains("720p") -> "720p"
        else -> "SD"
    }

    // Source of the recording, as far as the title tells.
    private fun from(n: String): String = when {
        " tnt" in n -> "TNT Sports"
        " videopass " in n -> "VideoPass"
        Regex(""" bt ?sport""").containsMatchIn(n) -> "BT Sport"
        // The trailing space needs the padded title. WEB-DL becomes "web dl" after normal(), so it
        // matches too.
        Regex(""" web(?: ?dl| ?rip)? """).containsMatchIn(n) -> "Web"
        " hdtv " in n -> "TV"
        else -> ""
    }

    /**
     * Declaration order sets the order of videos in a replay: race, sprint, qualifying, warm up,
     * practice.
     */
    enum class Session(val title: String) {
        RACE("Race"), SPRINT("Sprint"), QUALI("Qualifying"), WARM_UP("Warm up"), PRACTICE("Practice"),
    }
}
