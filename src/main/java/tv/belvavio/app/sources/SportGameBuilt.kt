package tv.belvavio.app.sources

import java.time.Instant
import java.util.LinkedHashMap
import tv.belvavio.app.model.Sport

/** A game being assembled: teams, competition, start and (updatable) end time, and its
 *  stream slugs, each with its list of airing windows, in insertion order. */
class SportGameBuilt(val key: String, val sport: Sport, val home: String, val away: String, val competition: String,
                     val start: Instant, var end: Instant, val slugs: LinkedHashMap<String, List<Pair<Instant, Instant>>>)
