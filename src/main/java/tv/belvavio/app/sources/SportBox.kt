/*
 * Builds a fixed list of sport box sites on the BOXNET source and turns each site's scraped
 * entries into Game records. game splits an entry title into an optional tournament and a matchup,
 * drops unusable entries, and sets the end time from the start plus the site's hour count. forUrl
 * maps a URL back to its site.
 */
package tv.belvavio.app.sources

import java.time.Duration
import java.time.Instant

import tv.belvavio.app.model.Game
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.SourceRef
import tv.belvavio.app.model.Sport

/** Sport box sites on the BOXNET source, read through the [BoxSite] core.
    Each has its own pages, sport and default game length in hours; titles with " | "
    or without usable teams are skipped. */
class SportBox(
    base: String, name: String, pages: List<String>,
    private val sport: Sport, private val teamSport: Boolean, private val hours: Long,
) : BoxSite(Source.BOXNET, base, name) {
    override val pages: List<String> = pages
    override val rollStaleDates = false

    override fun game(e: Entry, now: Instant): Game? {
        if (e.title.contains(" | ")) return null
        // A "Tourney: A vs B" prefix is split off only when a matchup follows the ": ".
        val i = e.title.indexOf(": ")
        // The regex accepts " v ", " vs " or " vs. " in any case. For "Premier League: Arsenal vs
        // Chelsea" it gives tourney "Premier League" and matchup "Arsenal vs Chelsea". Because i >
        // 0 is required, a title that begins with ": " is kept whole.
        val (tourney, matchup) = if (i > 0 &&
            Regex("""\svs?\.?\s""", RegexOption.IGNORE_CASE).containsMatchIn(e.title.substring(i)))
            e.title.substring(0, i) to e.title.substring(i + 2)
        else null to e.title
        val (home, away) = Names.teams(matchup, teamSport)
        // An empty home name always rejects the entry, but a missing away side is allowed only for
        // non-team sports such as golf or darts.
        if (home.isEmpty() || (teamSport && away == null)) return null
        // The id joins base and href, so the same path on two sites still yields distinct games.
        // Without a tourney, category "ice-hockey" becomes "Ice Hockey". A 19:00 start with hours
        // 3 ends at 22:00.
        return Game("box:" + base + e.href, sport, home, away,
            tourney ?: e.category.split('-').joinToString(" ") { it.replaceFirstChar(Char::uppercase) },
            e.start, e.start.plus(Duration.ofHours(hours)), listOf(SourceRef(source, base + e.href)))
    }

    companion object {
        val ALL = listOf(
            SportBox("https://soccerbox.me", "SoccerBox", listOf("/football-streams"), Sport.FOOTBALL, true, 2),
            SportBox("https://nhlbox.me", "NHLBox", listOf("/nhl-streams", "/hockey-streams"), Sport.ICE_HOCKEY, true, 3),
            SportBox("https://mlbbox.me", "MLBBox", listOf("/mlb-streams", "/baseball-streams"), Sport.BASEBALL, true, 4),
            SportBox("https://motogpstream.me", "MotoGPStream", listOf("/motorsports-streams"), Sport.MOTORSPORT, false, 3),
            SportBox("https://golfstreams.me", "GolfStreams", listOf("/live-golf-streams"), Sport.GOLF, false, 6),
            SportBox("https://dartsstreams.me", "DartsStreams", listOf("/live-darts-streams"), Sport.DARTS, false, 5),
            SportBox("https://tennisonline.im", "TennisOnline", listOf("/tennis-fixtures-online-stream"), Sport.TENNIS, false, 3),
            SportBox(
                "https://nbabox.me",
                "NBABox",
                listOf("/watch-nba-online", "/watch-nbl-online", "/watch-wnba-online", "/watch-euroleague-online"),
                Sport.BASKETBALL,
                true,
                3,
            ),
            SportBox("https://nflbox.me", "NFLBox", listOf("/football/nfl-2026", "/football/nfl-2027"), Sport.NFL, true, 4),
            SportBox("https://f1live.me", "F1Live", listOf("/formula-1/tv-schedule", "/motor-racing/tv-schedule"), Sport.MOTORSPORT, false, 3),
        )

        /**
         * Sites are checked in list order and the first base that prefixes url wins. Null is
         * returned when no base matches.
         */
        fun forUrl(url: String): SportBox? = ALL.firstOrNull { url.startsWith(it.base) }
    }
}
