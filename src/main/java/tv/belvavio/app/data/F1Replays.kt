package tv.belvavio.app.data

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

// Groups Knaben search hits into F1 race weekends.
object F1Replays {
    private const val PER_SEARCH = 300
    private val QUALITY_ORDER = listOf("1080p", "720p", "4K", "SD", "") // preferred video first
    private val FROM_ORDER = listOf("F1 TV", "Sky", "UK TV", "Multi-language") // preferred source first

    private class Gp(val name: String, val place: String, words: String) {
        val match = Regex("\\b(?:$words)(?:gp)?\\b")
    }

    // Known races: display name, place, and the words that identify them in a title.
    private val GPS = listOf(
        Gp("Australian", "Australia", "australia|australian|melbourne"),
        Gp("Chinese", "China", "china|chinese|shanghai"),
        Gp("Japanese", "Japan", "japan|japanese|suzuka"),
        Gp("Bahrain", "Bahrain", "bahrain|sakhir"),
        Gp("Saudi Arabian", "Saudi Arabia", "saudi|jeddah"),
        Gp("Miami", "Miami", "miami"),
        Gp("Canadian", "Canada", "canada|canadian|montreal"),
        Gp("Monaco", "Monaco", "monaco"),
        Gp("Barcelona-Catalunya", "Barcelona", "barcelona|catalunya|catalonia"),
        Gp("Austrian", "Austria", "austria|austrian|spielberg"),
        Gp("British", "Britain", "britain|british|silverstone"),
        Gp("Belgian", "Belgium", "belgium|belgian|spa francorchamps"),
        Gp("Hungarian", "Hungary", "hungary|hungarian|hungaroring"),
        Gp("Dutch", "Netherlands", "netherlands|dutch|zandvoort"),
        Gp("Italian", "Italy", "italy|italian|monza"),
        Gp("Spanish", "Madrid", "spain|spanish|madrid|madring"),
        Gp("Azerbaijan", "Baku", "azerbaijan|baku"),
        Gp("Singapore", "Singapore", "singapore"),
        Gp("Las Vegas", "Las Vegas", "las vegas|vegas"),
        Gp("United States", "Austin", "united states|us gp|us grand prix|austin|cota"),
        Gp("Mexico City", "Mexico City", "mexico|mexican"),
        Gp("São Paulo", "São Paulo", "brazil|brazilian|sao paulo|são paulo|interlagos"),
        Gp("Qatar", "Qatar", "qatar|lusail"),
        Gp("Abu Dhabi", "Abu Dhabi", "abu dhabi|yas marina"),
    )

    // Declaration order is the order a weekend's videos are listed in.
    enum class Session(val title: String) {
        RACE("Race"),
        QUALI("Qualifying"),
        SPRINT("Sprint"),
        SPRINT_QUALI("Sprint qualifying"),
        PRE_RACE("Pre-race show"),
        POST_RACE("Post-race show"),
        PRE_QUALI("Pre-qualifying show"),
        POST_QUALI("Post-qualifying show"),
        PRE_SPRINT("Pre-sprint show"),
        POST_SPRINT("Post-sprint show"),
        FP1("Practice 1"),
        FP2("Practice 2"),
        FP3("Practice 3")
    }

    // Checked in order: shows and sprint qualifying come before the plainer words they contain.
    private val SESSIONS = listOf(
        Session.PRE_RACE to Regex("\\bpre ?race\\b"),
        Session.POST_RACE to Regex("\\bpost ?race\\b"),
        Session.PRE_QUALI to Regex("\\bpre ?qualifying\\b"),
        Session.POST_QUALI to Regex("\\bpost ?qualifying\\b"),
        Session.PRE_SPRINT to Regex("\\bpre ?sprint\\b"),
        Session.POST_SPRINT to Regex("\\bpost ?sprint\\b"),
        Session.SPRINT_QUALI to Regex("\\bsprint (?:qualifying|qualification|quali|qual|shootout)\\b"),
        Session.SPRINT to Regex("\\bsprint\\b"),
        Session.QUALI to Regex("\\b(?:qualifying|qualification|quali)\\b"),
        Session.FP1 to Regex("\\b(?:fp1|practice (?:one|1))\\b"),
        Session.FP2 to Regex("\\b(?:fp2|practice (?:two|2))\\b"),
        Session.FP3 to Regex("\\b(?:fp3|practice (?:three|3))\\b"),
        null to Regex("\\b(?:practice|fp)\\b"), // practice of unknown number: dropped
        Session.RACE to Regex("\\b(?:race|grand prix|gp)\\b"),
    )

    /**
     * Matches "r5", "round 12" or "rd 3" once titles are normalized; the number is range-checked
     * in round().
     */
    private val ROUND = Regex("\\b(?:r|round|rd) ?(\\d{1,2})\\b")
    /**
     * Only the two digits after the x are taken, so "2026x01" gives round 1.
     */
    private val YEAR_X = Regex("\\b\\d{4}x(\\d{1,2})\\b") // a year-x-round code, e.g. 2026x01
    private val USA = Regex("\\busa\\b") // 'usa' alone does not say which US race

    // Races a bare 'usa' title can belong to; told apart by round.
    private val US_RACES = setOf("Miami", "United States", "Las Vegas")

    // Other series, shows and highlights that are not sessions.
    private val SKIP = Regex(
        "\\b(?:notebook|warm ?up|highlights|press conference|f1 show|chequered flag|preview|" +
            "f1 academy|f2|f3|formula 2|formula 3|porsche)\\b"
    )

    // Titles with Cyrillic in them are skipped.
    private val CYRILLIC = Regex("[\\u0400-\\u04FF]")

    // Everything comes on the first page; with fewer than two weekends this year, last year's are added.
    suspend fun list(page: Int): List<Replays.Replay> = withContext(Dispatchers.IO) {
        // Both seasons come back on page 1, so any later page is always empty.
        if (page > 1) return@withContext emptyList()
        val year = LocalDate.now().year
        val groups = weekends(search(year), year)
        if (groups.size >= 2) return@withContext groups
        groups + weekends(search(year - 1), year - 1)
    }

    /**
     * The second query repeats the first with PER_SEARCH hits skipped, so together they cover its
     * first 600 results.
     */
    private suspend fun search(year: Int): List<Knaben.Hit> = withContext(Dispatchers.IO) {
        // Three searches at once; a failed one counts as no hits.
        listOf("Formula 1 $year" to 0, "Formula 1 $year" to PER_SEARCH, "F1 $year" to 0)
            .map { (query, skipped) ->
                async { runCatching { Knaben.search(query, skipped, PER_SEARCH) }.getOrDefault(emptyList()) }
            }
            .awaitAll().flatten()
            .distinctBy { it.hash } // the searches overlap
    }

    private fun weekends(hits: List<Knaben.Hit>, year: Int): List<Replays.Replay> {
        // gp is mutable because bare 'usa' reads get their race assigned after this pass.
        class Read(val hit: Knaben.Hit, var gp: Gp?, val session: Session, val round: Int?, val torrent: Replays.Torrent)

        // Each GP's round, the one most titles give.
        val norm = { s: String -> " " + s.lowercase().replace(Regex("[._\\-()\\[\\],]+"), " ").replace(Regex("\\s+"), " ") + " " }
        // Rounds are counted over every hit of the year, including ones later dropped by the size,
        // source or skip checks, so more titles vote. Bare 'usa' titles never vote, since a named
        // race is required.
        val rounds = hits.mapNotNull { hit ->
            val n = norm(hit.title)
            // norm pads the title with spaces, so a year at the very start still matches " $year".
            if (!n.contains(" $year")) return@mapNotNull null
            GPS.firstOrNull { it.match.containsMatchIn(n) }?.let { g -> round(n)?.let { g to it } }
        }.groupBy({ it.first }, { it.second }).mapValues { (_, value) ->
            mostCommon(value)
        }

        // This year's F1 sessions, with a source, a sensible size and a session readable from the title.
        val reads = hits.mapNotNull { hit ->
            val n = norm(hit.title)
            if (!n.contains(" $year")) return@mapNotNull null
            if (CYRILLIC.containsMatchIn(hit.title) || SKIP.containsMatchIn(n)) return@mapNotNull null
            // Between 200 MB and 30 GB, inclusive.
            if (hit.bytes !in 200_000_000L..30_000_000_000L) return@mapNotNull null
            val from = from(n) ?: return@mapNotNull null
            val gp = GPS.firstOrNull { it.match.containsMatchIn(n) }
            if (gp == null && !USA.containsMatchIn(n)) return@mapNotNull null // no race named and not a US one
            // The practice-without-number entry maps to null, so a first match there drops the hit
            // through the elvis. RACE is checked last, so "sprint race" reads as SPRINT.
            val session = SESSIONS.firstOrNull { (_, re) -> re.containsMatchIn(n) }?.first ?: return@mapNotNull null
            Read(hit, gp, session, round(n), Replays.Torrent(hit.hash, hit.title, hit.bytes, hit.seeders, quality(n), from))
        }

        // A bare 'usa' read takes the US race whose round matches its own.
        reads.filter { it.gp == null }.forEach { read ->
            read.gp = GPS.firstOrNull { it.name in US_RACES && read.round != null && rounds[it] == read.round }
        }

        // The !! holds because reads without a race were filtered out just before.
        return reads.filter { it.gp != null }.groupBy { it.gp!! }.map { (gp, members) ->
            // The weekend's date is its most seeded race's, else the latest hit's.
            val lead = members.filter { it.session == Session.RACE }.maxByOrNull { it.hit.seeders }
            // If the lead race has no date, the latest date among all members is used instead.
            val date = lead?.hit?.date ?: members.maxOf { it.hit.date }
            // The round from all of the year's titles wins; only if none gave one do this
            // weekend's own reads vote.
            val round = rounds[gp] ?: mostCommon(members.mapNotNull { it.round })
            // A sorted map of enum keys orders sessions by declaration, so Race is listed first
            // and practice last.
            val videos = members.groupBy { it.session }.toSortedMap().map { (session, sessionHits) ->
                val torrents = sessionHits
                    // best quality first, then by source, then most seeded
                    .sortedWith(compareBy<Read>(
                        { QUALITY_ORDER.indexOf(it.torrent.quality).let { q -> if (q < 0) 9 else q } },
                        { FROM_ORDER.indexOf(it.torrent.from) },
                        { -it.hit.seeders }
                    ))
                    .take(6)
                Replays.Video(session.title, torrents.map { Replays.Server(null, emptyList(), it.torrent) })
            }
            // Paired with its date only so weekends can be sorted; the date is dropped after
            // sorting.
            date to Replays.Replay(
                Replays.Site.F1,
                "f1:$year:${gp.name.lowercase().replace(' ', '-')}", // one id per race and season
                "${gp.name} Grand Prix",
                listOfNotNull(round?.let { "Round $it" }, DAY.format(date.atZone(ZoneId.systemDefault()))).joinToString(" · "),
                null,
                videos,
                short = gp.place
            )
        }.sortedByDescending { it.first } // latest first
            .map { it.second }
    }

    /**
     * English month names whatever the device locale, e.g. "Round 3 · 7 Mar 2026".
     */
    private val DAY = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

    /**
     * An empty list gives null.
     */
    private fun mostCommon(rounds: List<Int>): Int? =
        rounds.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key

    /**
     * A "round N" form is preferred over a year-x code; numbers outside 1..25 give null.
     */
    private fun round(n: String) = (ROUND.find(n)?.groupValues?.get(1)?.toIntOrNull()
        ?: YEAR_X.find(n)?.groupValues?.get(1)?.toIntOrNull())?.takeIf { it in 1..25 }

    private fun quality(n: String) = when {
        // Checked first, so a title naming both 4K and 1080p counts as 4K.
        n.contains(Regex("\\b(?:2160p|4k|uhd)\\b")) -> "4K"
        n.contains("1080p") -> "1080p"
        n.contains("720p") -> "720p"
        n.contains(Regex("\\b(?:sd|576p|540p|480p)\\b")) -> "SD"
        else -> ""
    }

    // The source a title names; null if none.
    private fun from(n: String) = when {
        // Order matters when a title names several sources. "multi" has no closing word boundary,
        // so "multilanguage" and "multi audio" both match.
        n.contains(Regex("\\bf1 ?tv")) -> "F1 TV"
        n.contains(Regex("\\bmulti")) -> "Multi-language"
        n.contains(Regex("\\bsky")) -> "Sky"
        n.contains(Regex("\\b(?:bbc|channel 4|c4)\\b")) -> "UK TV"
        // norm leaves a trailing space, hence the trimEnd.
        n.trimEnd().endsWith(" ss") -> "Sky" // a trailing 'ss' is Sky
        else -> null
    }
}
