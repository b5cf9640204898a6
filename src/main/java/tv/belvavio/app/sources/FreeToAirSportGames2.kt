package tv.belvavio.app.sources

import java.time.Duration
import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import tv.belvavio.app.model.Game
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.SourceRef
import tv.belvavio.app.model.Sport

/**
 * Thirty minutes in milliseconds; within that window the guide is not fetched again.
 */
private const val GRID_TTL = 1_800_000L
private val STITCH_GAP: Duration = Duration.ofMinutes(30)   // two airings of one game count as one

suspend fun FreeToAir.sportGames(now: Instant): List<Game> = withContext(Dispatchers.IO) {
  gamesCache?.let { (ts, g) -> if (System.currentTimeMillis() - ts < GRID_TTL) return@withContext g }
  val channels = FreeToAir.channels().filter { it.source == Source.FTA }.associateBy { it.slug }
  if (channels.isEmpty()) return@withContext emptyList()
  val guide = runCatching { FreeToAir.guide("https://guide.example/au/Sydney/epg.xml.gz", channels.keys) }
    .getOrElse { runCatching { FreeToAir.guide("https://guide-mirror.example/au/Sydney/epg.xml.gz", channels.keys) }.getOrNull() }
    ?: return@withContext emptyList()

  class Built(val key: String, val sport: Sport, val home: String, val away: String, val competition: String, val start: Instant, var end: Instant, val slugs: LinkedHashMap<String, MutableList<Pair<Instant, Instant>>>)
  val out = mutableListOf<Built>()
  // Sorted by start so the earliest airing creates the entry and later airings can only extend it.
  for (p in guide.sortedBy { it.start }) {
    if (SKIP.containsMatchIn("${p.title} ${p.sub} ${p.desc}")) continue
    val sport = SPORTS.firstOrNull { it.first.containsMatchIn(p.title) }?.second ?: continue
    val fixture = p.sub.substringAfterLast(": ").substringAfterLast(" - ")
    val vs = VERSUS.find(fixture) ?: continue
    if (UNKNOWN_TEAM.containsMatchIn(fixture)) continue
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
