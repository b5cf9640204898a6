package tv.belvavio.app.data

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Attaches knaben torrent candidates to a replay's videos.
 *
 * Uploads are matched by event name and by fighter surname pairs, then bound either to
 * the video they name or to a whole-event or part row.
 */
object FightTorrents {
    private const val MAX_QUERIES = 8   // search queries per replay
    private const val PER_VIDEO = 4     // servers offered per video

    // Lower wins when ordering a video's uploads.
    private val QUALITY_ORDER = listOf("1080p", "720p", "4K", "SD")
    private val FROM_ORDER = listOf(
        "DAZN", "Fight Pass", "ESPN", "Paramount+", "TNT Sports",
        "Sky", "Web", "TV", "IPTV",
    )

    private val MAIN_FIGHT = Regex("main (?:fight|event)", RegexOption.IGNORE_CASE)
    private val EVENT = Regex("\\b(?:UFC(?: Fight Night)?|PFL|BKFC(?: Fight Night)?|LFA|ONE(?: Fight Night)?|Cage Warriors) \\d{1,4}\\b",
        RegexOption.IGNORE_CASE)
    private val VS = Regex("\\s+(?:v|vs)\\.?\\s+", RegexOption.IGNORE_CASE)
    // Name suffixes are not surnames.
    private val SUFFIXES = setOf("ii", "iii", "iv", "jr", "sr", "2", "3")
    /**
     * No IGNORE_CASE here or in SKIP and HDR, because they only see normal() output, which is
     * lowercase.
     */
    private val WHOLE = Regex("\\b(?:full event|full card|whole event|main card and prelims|card and prelims)\\b")

    /** HLG/HDR/10-bit marks; such uploads are sorted after the others. */
    private val HDR = Regex("\\b(?:hlg|hdr|10 ?bits?|dv|dolby vision)\\b")

    private val SKIP = Regex("\\b(?:embedded|vlog|countdown|press conference|weigh ins?|highlights|preview|face ?offs?|media day|promo|trailer|reaction|breakdown|predictions?|ceremonial|post fight|pre fight|open workouts?)\\b")

    // Titles containing Cyrillic letters are dropped.
    private val CYRILLIC = Regex("[\\u0400-\\u04FF]")
    // Event date as written in the replay detail.
    private val DATE = Regex("\\b\\d{1,2} [A-Z][a-z]{2} \\d{4}\\b")
    private val DAY = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

    // Which cut of the event an upload covers.
    enum class Part { WHOLE, MAIN, PRELIMS, EARLY }

    /**
     * Applied to video names. PRELIMS rejects any name containing "early", so an Early Prelims
     * video is never picked for the Prelims cut.
     */
    private val PART_NAMES = mapOf(
        Part.WHOLE to Regex("full (?:event|fight|card)|whole", RegexOption.IGNORE_CASE),
        Part.MAIN to Regex("main card", RegexOption.IGNORE_CASE),
        Part.PRELIMS to Regex("^(?!.*early).*prelims", RegexOption.IGNORE_CASE),
        Part.EARLY to Regex("early prelims", RegexOption.IGNORE_CASE),
    )
    private val PART_TITLES = mapOf(
        Part.WHOLE to "Whole event",
        Part.MAIN to "Main Card",
        Part.PRELIMS to "Prelims",
        Part.EARLY to "Early Prelims",
    )

    /**
     * [videos] with torrent servers attached, plus new rows for matched names that no
     * video has; a whole-event row comes first.
     */
    suspend fun add(r: Replays.Replay, videos: List<Replays.Video>): List<Replays.Video> =
        withContext(Dispatchers.IO) {
            // A missing or unparsable date leaves day null, which turns off the date window in
            // keep().
            val day = DATE.find(r.detail)?.value
                ?.let { runCatching { LocalDate.parse(it, DAY) }.getOrNull() }
                ?.atStartOfDay(ZoneId.systemDefault())?.toInstant()
            val event = EVENT.find(r.name)?.value
            val fight = surnames(r.name.substringAfter(": "))
            val videoFights = videos.mapNotNull { v -> surnames(v.name)?.let { v to it } }
            // Event query first, then the replay's fight, then each video's pair, e.g. "omalley
            // vera". Duplicates are dropped before the cap of MAX_QUERIES.
            val queries = (listOfNotNull(event) + (listOfNotNull(fight) + videoFights.map { it.second })
                .map { it.toList().joinToString(" ") }).distinct().take(MAX_QUERIES)
            if (queries.isEmpty()) return@withContext videos
            // A failed search yields no hits instead of failing the rest. Across queries, the
            // first hit per hash is kept.
            val hits = queries.map { q -> async { runCatching { Knaben.search(q, size = 50, bySeeders = true) }.getOrElse { emptyList() } } }
                .awaitAll().flatten().distinctBy { it.hash }
            val kept = hits.filter { keep(it, day) }

            // Bind each kept upload to the row it names.
            val matched = LinkedHashMap<String, MutableList<Knaben.Hit>>()
            for (h in kept) {
                val n = normal(h.title)
                val fighter = videoFights.firstOrNull { has(n, it.second) }
                // The first matching branch wins. With an event known, any upload naming the event
                // or the replay's fight is routed by cut before fighter pairs are checked.
                val target = when {
                    // Event uploads go to the video of the same cut, or to that cut's title.
                    event != null && (n.contains(normal(event)) || fight != null && has(n, fight)) ->
                        videos.firstOrNull { PART_NAMES[part(n)]!!.containsMatchIn(it.name) }?.name ?: PART_TITLES[part(n)]!!
                    // An upload naming a video's fighters goes to that video.
                    fighter != null && !WHOLE.containsMatchIn(n) -> fighter.first.name
                    // An upload naming the replay's own fight goes to its video, the main
                    // fight, or a row named after the fight.
                    fight != null && has(n, fight) -> if (WHOLE.containsMatchIn(n)) PART_TITLES[Part.WHOLE]!! else videos.firstOrNull {
                        surnames(it.name) == fight
                    }?.name ?: videos.firstOrNull { MAIN_FIGHT.containsMatchIn(it.name) }?.name ?: r.name.substringAfter(": ")
                    else -> continue
                }
                // Insertion order fixes the order of added rows.
                matched.getOrPut(target) { mutableListOf() }.add(h)
            }
            if (matched.isEmpty()) return@withContext videos
            // Existing videos keep their servers after the torrent ones; unmatched names
            // become new rows, the whole-event row first.
            val updated = videos.map { it.copy(servers = serversFor(matched, it.name) + it.servers) }
            val added = matched.keys.filter { key -> videos.none { it.name == key } }.map { key -> Replays.Video(key, serversFor(matched, key)) }
            added.filter { it.name == PART_TITLES[Part.WHOLE] } + updated + added.filter { it.name != PART_TITLES[Part.WHOLE] }
        }

    private fun keep(h: Knaben.Hit, day: Instant?): Boolean {
        val n = normal(h.title)
        // Inclusive 200 MB to 40 GB.
        if (h.bytes !in 200_000_000..40_000_000_000) return false
        if (CYRILLIC.containsMatchIn(h.title)) return false
        if (SKIP.containsMatchIn(n)) return false
        if (day != null) {
            // The window runs from one day before the event start to 120 days after it.
            val from = day.minus(Duration.ofDays(1))
            val to = day.plus(Duration.ofDays(120))
            if (h.date < from || h.date > to) return false
        }
        return true
    }

    private fun surnames(name: String): Pair<String, String>? {
        val f = name.split(VS)
        // Needs exactly one "v"/"vs" separator. Otherwise there is no pair.
        if (f.size != 2) return null
        return (surname(f[0]) ?: return null) to (surname(f[1]) ?: return null)
    }

    /**
     * Drops suffixes and keeps the last word, so "Jon Jones Jr" gives "jones". A one-letter result
     * gives null.
     */
    private fun surname(s: String): String? = normal(s).trim().split(' ')
        .filter { it !in SUFFIXES }.lastOrNull()?.takeIf { it.length > 1 }

    private fun has(n: String, s: Pair<String, String>) = n.contains(" ${s.first} ") && n.contains(" ${s.second} ")

    /**
     * "early prelims" must be tested before "prelims", which it contains. Titles naming both main
     * card and prelims, or no cut at all, count as the whole event.
     */
    private fun part(n: String) = when {
        WHOLE.containsMatchIn(n) -> Part.WHOLE
        n.contains("main card") && n.contains("prelims") -> Part.WHOLE
        n.contains("early prelims") -> Part.EARLY
        n.contains("prelims") -> Part.PRELIMS
        n.contains("main card") -> Part.MAIN
        else -> Part.WHOLE
    }

    /**
     * Padded with spaces so that has() and from() can match whole words as " word ". Apostrophes
     * are dropped and punctuation runs become one space, e.g. "UFC.300_O'Malley-vs-Vera" gives "
     * ufc 300 omalley vs vera ".
     */
    private fun normal(s: String): String = " " + s.lowercase(Locale.ROOT).replace("'", "")
        .replace(Regex("[._\\-()\\[\\]{},:&+/]+"), " ").replace(Regex("\\s+"), " ").trim() + " "

    private fun quality(n: String): String = when {
        // 4K is checked first, so a title listing 2160p and 1080p counts as 4K.
        n.contains(Regex("\\b(?:2160p|4k|uhd)\\b")) -> "4K"
        n.contains("1080p") -> "1080p"; n.contains("720p") -> "720p"
        else -> "SD"
    }

    /**
     * First match wins. " espn" and " paramount" have no trailing space, so longer words starting
     * with them also match.
     */
    private fun from(n: String): String = when {
        n.contains(" dazn ") -> "DAZN"; n.contains(Regex(" fight ?pass ")) -> "Fight Pass"
        n.contains(" espn") -> "ESPN"; n.contains(" paramount") -> "Paramount+"
        n.contains(" tnt ") -> "TNT Sports"; n.contains(" sky ") -> "Sky"
        n.contains(Regex(" web(?: ?dl| ?rip)? ")) -> "Web"
        n.contains(" hdtv ") -> "TV"; n.contains(" iptv ") -> "IPTV"
        else -> ""
    }

    // A video's best uploads first, at most PER_VIDEO of them.
    private fun serversFor(map: Map<String, MutableList<Knaben.Hit>>, video: String): List<Replays.Server> {
        // false sorts before true, so seeded uploads come first and HDR ones last among equals. An
        // unknown source ranks after every listed one.
        val order = compareBy<Knaben.Hit>(
            { it.seeders == 0 }, { QUALITY_ORDER.indexOf(quality(normal(it.title))) },
            { FROM_ORDER.indexOf(from(normal(it.title))).let { i -> if (i < 0) FROM_ORDER.size else i } },
            { HDR.containsMatchIn(normal(it.title)) },
            { -it.seeders },
        )
        return (map[video] ?: emptyList()).sortedWith(order).take(PER_VIDEO).map { h ->
            val n = normal(h.title)
            Replays.Server(null, emptyList(), Replays.Torrent(h.hash, h.title, h.bytes, h.seeders, quality(n), from(n)))
        }
    }
}
