/*
 * Builds a list of upcoming games by reading each league's scoreboard, keeping events that are not
 * completed and whose estimated end is after the given instant, and attaching a DaddyLive
 * reference for every broadcaster name that maps through CHANNELS to an id. games is the entry
 * point: it loads the id map once, calls league for each entry of LEAGUES, and stores the combined
 * result in a volatile cache shared by all callers. league blocks on HTTP, so it runs inside the
 * IO dispatcher that games switches to. Games with no mapped channel are dropped.
 */
package tv.belvavio.app.sources

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import tv.belvavio.app.model.Game
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.SourceRef
import tv.belvavio.app.model.Sport
import tv.belvavio.app.net.Http

/** Pulls upcoming games from the ESPN scoreboards and maps their broadcasters to DaddyLive channels. */
object Espn {
    private const val API = "https://site.api.espn.com/apis/site/v2/sports/"
    /**
     * The path is appended to API, and the query is appended after the limit parameter, so it must
     * start with "&". hours is the assumed length of a game and is used to estimate when it ends.
     */
    internal class League(val path: String, val sport: Sport, val query: String, val name: String, val hours: Long)

    /**
     * Leagues are fetched in this order, so the output lists games grouped by league in the same
     * order.
     */
    internal val LEAGUES = listOf(
        League("football/nfl", Sport.NFL, "", "NFL", 4),
        League("football/college-football", Sport.NFL, "&groups=80", "College Football", 4),
        League("basketball/nba", Sport.BASKETBALL, "", "NBA", 3),
        League("basketball/mens-college-basketball", Sport.BASKETBALL, "&groups=50", "College Basketball", 3),
        League("hockey/nhl", Sport.ICE_HOCKEY, "", "NHL", 3),
        League("baseball/mlb", Sport.BASEBALL, "", "MLB", 4),
    )

    // Broadcaster names as ESPN lists them → DLHD channel names (looked up lowercased in the id map).
    private val CHANNELS = mapOf(
        "ESPN" to "ESPN USA", "ESPN2" to "ESPN2 USA", "ESPNU" to "ESPNU USA", "ESPNEWS" to "ESPNews",
        "SEC Network" to "SEC Network USA", "SECN" to "SEC Network USA",
        "ACC Network" to "ACC Network USA", "ACCN" to "ACC Network USA",
        "Big Ten Network" to "BIG TEN Network (BTN USA)", "BTN" to "BIG TEN Network (BTN USA)",
        "Fox" to "FOX USA", "FOX" to "FOX USA", "FS1" to "Fox Sports 1 USA", "FS2" to "Fox Sports 2 USA",
        "CBS" to "CBS USA", "CBSSN" to "CBS Sports Network (CBSSN)", "CBS Sports Network" to "CBS Sports Network (CBSSN)",
        "NBC" to "NBC USA", "ABC" to "ABC USA",
        "USA Net" to "USA Network", "USA Network" to "USA Network",
        "NBA TV" to "NBA TV USA", "NHL Net" to "NHL Network USA", "NHL Network" to "NHL Network USA",
        "NFL Net" to "NFL Network", "NFL Network" to "NFL Network", "MLB Net" to "MLB Network USA",
        "MLB Network" to "MLB Network USA", "TNT" to "TNT USA", "TBS" to "TBS USA", "truTV" to "TruTV USA",
        "The CW" to "CW USA", "CW" to "CW USA", "ION" to "ION USA", "MSG" to "MSG USA",
        "NESN" to "NESN USA", "YES" to "YES Network USA", "DAZN (YES)" to "YES Network USA",
        "CHSN" to "Chicago Sports Network",
        "Altitude" to "Altitude Sports", "Altitude Sports" to "Altitude Sports", "MNMT" to "Monumental Sports Network",
        "Marquee" to "Marquee Sports Network", "SNY" to "SportsNet New York (SNY)", "SNP" to "SportsNet Pittsburgh",
        "SCHN" to "Space City Home Network", "Golf" to "GOLF Channel USA", "Tennis Channel" to "Tennis Channel",
    )

    // Last result with its timestamp; reused for 10 min.
    @Volatile private var cache: Pair<Long, List<Game>>? = null

    suspend fun games(now: Instant): List<Game> = withContext(Dispatchers.IO) {
        // Freshness is judged by wall-clock time, not by the now argument. A hit returns the
        // stored list even if it is empty.
        cache?.let { (t, g) -> if (System.currentTimeMillis() - t < 600_000) return@withContext g }
        // A failed id fetch counts as an empty map, so nothing is cached and the next call tries
        // again.
        val ids = runCatching { DaddyLive.ids() }.getOrDefault(emptyMap())
        if (ids.isEmpty()) return@withContext emptyList()
        val out = ArrayList<Game>()
        // A league that throws, from a network or JSON error, adds nothing instead of aborting the
        // remaining leagues.
        for (l in LEAGUES) out += runCatching { league(l, ids, now) }.getOrElse { emptyList() }
        // The write is not synchronized, so concurrent calls that both miss each do a full fetch,
        // and the last write wins.
        cache = System.currentTimeMillis() to out
        out
    }

    @Throws(JSONException::class)
    internal fun league(l: League, ids: Map<String, String>, now: Instant): List<Game> {
        val body = Http.textBlocking("$API${l.path}/scoreboard?limit=300${l.query}")
        // A body without an events array gives an empty list. A body that is not a JSON object
        // throws, and games catches the exception.
        val events = JSONObject(body).optJSONArray("events") ?: return emptyList()
        val out = ArrayList<Game>()
        for (i in 0 until events.length()) {
            val ev = events.optJSONObject(i) ?: continue
            // An event without a status block counts as not finished.
            val finished = ev.optJSONObject("status")?.optJSONObject("type")?.optBoolean("completed") == true
            if (finished) continue
            val kickoff = time(ev.optString("date")) ?: continue
            val end = kickoff.plus(Duration.ofHours(l.hours))
            // Example: an NBA tip-off at 19:00 plus 3 hours ends at 22:00. The game is kept at
            // 21:59 and dropped at exactly 22:00, because isAfter is strict.
            if (!end.isAfter(now)) continue
            val comp = ev.optJSONArray("competitions")?.optJSONObject(0) ?: continue
            val competitors = comp.optJSONArray("competitors") ?: continue
            var home = ""; var away = ""
            for (k in 0 until competitors.length()) {
                val c = competitors.optJSONObject(k) ?: continue
                val disp = c.optJSONObject("team")?.optString("displayName") ?: ""
                // Any competitor not marked "home" is taken as away. If there are several such
                // competitors, the last one wins.
                if (c.optString("homeAway") == "home") home = disp else away = disp
            }
            if (home.isEmpty() || away.isEmpty()) continue

            // The set drops duplicate names and keeps broadcasts ahead of geoBroadcasts.
            val names = LinkedHashSet<String>()
            comp.optJSONArray("broadcasts")?.let { arr ->
                for (b in 0 until arr.length()) {
                    val broadcastNames = arr.optJSONObject(b)?.optJSONArray("names") ?: continue
                    for (n in 0 until broadcastNames.length()) names += broadcastNames.optString(n)
                }
            }
            comp.optJSONArray("geoBroadcasts")?.let { arr ->
                for (b in 0 until arr.length()) arr.optJSONObject(b)?.optJSONObject("media")?.optString("shortName")?.let { names += it }
            }
            // Names are trimmed before lookup, and several aliases such as "SECN" and "SEC
            // Network" map to one channel, so distinct prevents duplicate refs. The id lookup uses
            // the lowercased channel name, so the keys of ids must be lowercase.
            val refs = names.mapNotNull { CHANNELS[it.trim()] }.distinct().mapNotNull { name ->
                ids[name.lowercase()]?.let { SourceRef(Source.DADDYLIVE, DaddyLive.channelRef(it, name)) }
            }
            if (refs.isEmpty()) continue
            out += Game("espn:${ev.optString("id")}", l.sport, home, away, l.name, kickoff, end, refs)
        }
        return out
    }

    /**
     * The parser tries an offset date-time first and falls back to Instant.parse. It returns null
     * if both fail, and league then skips the event.
     */
    private fun time(s: String): Instant? = runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
        ?: runCatching { Instant.parse(s) }.getOrNull()
}
