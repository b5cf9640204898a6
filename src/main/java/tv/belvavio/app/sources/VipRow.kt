package tv.belvavio.app.sources

import java.net.URI
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

import tv.belvavio.app.model.Game
import tv.belvavio.app.model.LinkSupport
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.SourceRef
import tv.belvavio.app.model.Sport
import tv.belvavio.app.model.StreamLink
import tv.belvavio.app.net.Http

/** VIPRow schedule + link resolution.
 *
 *  VIPRow-specific gating sits here:
 *    - football competitions are allowlisted
 *    - rugby keeps both union and league, split by
 *      competition name
 *    - NFL keeps only the "NFL" competition
 */
object VipRow {
    const val BASE = "https://viprow.im"

    /** Site section slug to the sport it lists. */
    private val SECTIONS: Map<String, Sport> = mapOf(
        "rugby" to Sport.RUGBY_UNION,
        "aussie-rules" to Sport.AFL,
        "football" to Sport.FOOTBALL,
        "basketball" to Sport.BASKETBALL,
        "boxing" to Sport.BOXING,
        "mma" to Sport.MMA,
        "motorsports" to Sport.MOTORSPORT,
        "tennis" to Sport.TENNIS,
        "american-football" to Sport.NFL,
        "golf" to Sport.GOLF,
        "darts" to Sport.DARTS,
        "horse-racing" to Sport.HORSE_RACING,
        "ice-hockey" to Sport.ICE_HOCKEY,
        "baseball" to Sport.BASEBALL,
    )

    /** VIPRow-only football allowlist.
     *  Keep matches of any of these patterns; drop the rest.
     *  Patterns are matched case-insensitively against the
     *  raw competition name, with " - " treated as a space. */
    private val footballKeep: List<Regex> = listOf(
        "^(england )?premier league$",
        "^(uefa )?champions league$",
        "europa league", "conference league", "a-league",
        "^(spain )?la liga$", "^(italy )?serie a$",
        "^(germany )?bundesliga$", "^(france )?ligue 1$",
        "^england championship$", "fa cup",
        "efl cup|carabao|league cup", "world cup",
        "nations league", "^(uefa )?euro", "copa america",
        "major league soccer", "eredivisie", "scottish premiership",
        "saudi.*pro league",
    ).map { Regex(it, RegexOption.IGNORE_CASE) }

    /** African, women's ("frauen") and youth competitions —
     *  dropped even when an allowlist pattern matches. */
    private val footballDrop = Regex(
        "africa|caf\\b|frauen|u1[79]|u2[013]|youth",
        RegexOption.IGNORE_CASE,
    )

    // Competition-name markers for rugby union and rugby league.
    private val unionHints: List<String> = listOf(
        "european", "champions cup", "premiership", "top 14",
        "pro d2", "united rugby", "urc", "super rugby", "six nations",
        "rugby championship", "provincial", "npc", "currie cup",
        "wxv", "sevens", "bledisloe",
    )

    /**
     * "league" and "world cup" are broad, so they only decide the code when no union marker has
     * matched first.
     */
    private val leagueHints: List<String> = listOf(
        "league", "nrl", "origin", "world cup",
        "challenge cup", "pacific championship",
    )

    /**
     * Union markers are checked before league markers, so a name carrying both counts as union.
     * For example, "European Rugby Challenge Cup" matches "european" before "challenge cup". A
     * name with no marker at all also falls back to union.
     */
    private fun rugbyCode(comp: String): Sport {
        val c = comp.lowercase()
        return when {
            unionHints.any { c.contains(it) } -> Sport.RUGBY_UNION
            leagueHints.any { c.contains(it) } -> Sport.RUGBY_LEAGUE
            else -> Sport.RUGBY_UNION
        }
    }

    fun wantedFootball(comp: String): Boolean {
        // This turns "England - Premier League" into "England Premier League" so the anchored
        // patterns can match it.
        val c = comp.replace(" - ", " ")
        // The drop pattern overrides any allowlist match. "FIFA World Cup - Africa Qualifiers"
        // matches "world cup" but is still dropped for "africa".
        return footballKeep.any { it.containsMatchIn(c) } &&
            !footballDrop.containsMatchIn(c)
    }

    /** Whether COMP carries a rugby union or league marker. */
    fun rugbyCodeKnown(comp: String): Boolean {
        val c = comp.lowercase()
        return unionHints.any { c.contains(it) } || leagueHints.any { c.contains(it) }
    }

    /** Maps VIPRow's raw competition string to a shorter
     *  display title. */
    private fun displayName(comp: String, sport: Sport): String = when {
        sport == Sport.RUGBY_LEAGUE && comp.equals("Rugby World Cup", ignoreCase = true) ->
            "Rugby League World Cup"
        sport == Sport.RUGBY_LEAGUE && comp.equals("Women's World Cup", ignoreCase = true) ->
            "Women's Rugby League World Cup"
        comp.equals("Bunnings National Provincial Championship", ignoreCase = true) ->
            "Bunnings NPC"
        comp.equals("Investec Champions Cup", ignoreCase = true) -> "Champions Cup"
        comp.equals("European Rugby Challenge Cup", ignoreCase = true) -> "Challenge Cup"
        comp.equals("National Hockey League", ignoreCase = true) -> "NHL"
        comp.equals("Major League Soccer", ignoreCase = true) -> "MLS"
        comp.equals("Boxing Fights", ignoreCase = true) -> "Boxing"
        else -> comp
    }

    /** The whole schedule: all sections fetched in parallel.
     *  A section that fails contributes no games. */
    suspend fun schedule(now: Instant): List<Game> = coroutineScope {
        // Each section catches its own failure inside its async. That way one bad page yields an
        // empty list instead of cancelling the sibling fetches in the scope.
        SECTIONS.map { (slug, sport) ->
            async { runCatching { section(slug, sport, now) }.getOrElse { emptyList() } }
        }.awaitAll().flatten()
    }

    private suspend fun section(slug: String, sport: Sport, now: Instant): List<Game> {
        val html = Http.text("$BASE/sports/$slug/")
        // A section page without a schedule array gives no games. A missing league map only blanks
        // competition names, which then fall back to the sport title.
        val fixtures = pageValue(html, "schedule") as? JSONArray ?: return emptyList()
        val leagues = pageValue(html, "league") as? JSONObject ?: JSONObject()
        val window = now.plus(Duration.ofDays(7))
        val out = mutableListOf<Game>()
        for (i in 0 until fixtures.length()) {
            val item = fixtures.optJSONObject(i) ?: continue
            // The start time is a string of epoch seconds. Entries without a parseable start are
            // skipped.
            val startEpoch = item.optString("start").toLongOrNull() ?: continue
            val start = Instant.ofEpochSecond(startEpoch)
            val league = leagues.optJSONObject(item.optString("league_id"))
            val comp = league?.optString("name").orEmpty()
            val clean = Names.clean(comp).ifEmpty { sport.title }

            // Rugby is split into union/league by competition
            // name; football and NFL keep only wanted competitions.
            val effective: Sport = when (sport) {
                // The section's sport is used as the switch key. The rugby section is listed as
                // union and gets split here.
                Sport.RUGBY_UNION -> rugbyCode(clean)
                // This `continue` inside the when expression skips the whole fixture, not just
                // this branch.
                Sport.FOOTBALL -> if (wantedFootball(clean)) sport else continue
                Sport.NFL -> if (clean.equals("NFL", ignoreCase = true)) sport else continue
                else -> sport
            }

            // Only games starting within the next 7 days.
            if (start.isAfter(window)) continue
            // This falls back to 180 minutes when the league gives no max_duration. For example,
            // football with a feed value of 200 gives min(120, 200) = 120. Golf has no typical
            // length, so the feed value is used as is.
            val maxDuration = league?.optString("max_duration")?.toLongOrNull() ?: 180L
            // The feed's max duration (minutes) is capped at the
            // sport's typical length where one is known.
            val maxMinutes = minOf(
                TYPICAL_DURATION_MINUTES[effective] ?: maxDuration,
                maxDuration,
            )
            val end = start.plus(Duration.ofMinutes(maxMinutes))
            // Games already started but not yet ended are kept. Only those whose end is at or
            // before `now` are dropped.
            if (!now.isBefore(end)) continue
            val title = displayName(clean, effective)

            val name = item.optString("name")
            val (home, away) = Names.teams(name, effective in TEAM_SPORTS)
            // A title that yields no home team produces no game.
            if (home.isEmpty()) continue
            val id = item.optString("id")

            // Match page URL: section, slugged name and event id.
            val url = "$BASE/sports/$slug/${slugify(name)}/$id/"
            out += Game(
                id = "viprow:$id",
                sport = effective,
                home = home,
                away = away,
                competition = title,
                start = start,
                end = end,
                refs = listOf(SourceRef(Source.VIPROW, url)),
            )
        }
        return out
    }

    /** Resolve all of a match's links from the schedule entry
     *  for the event id at the end of GAMEURL. */
    suspend fun links(gameUrl: String): List<StreamLink> {
        // This takes the trailing numeric path segment, with or without a final slash. For
        // example, ".../arsenal-chelsea/12345/" gives "12345".
        val id = Regex("""/(\d+)/?$""").find(gameUrl)?.groupValues?.get(1)
            ?: return emptyList()
        val page = Http.text(gameUrl, "$BASE/")
        // On a match page the schedule is an object keyed by event id, unlike the array on section
        // pages.
        val blob = pageValue(page, "schedule") as? JSONObject ?: return emptyList()
        val raw = blob.optJSONObject(id)?.optString("links").orEmpty()
        // The links field is itself JSON text inside a string and may be the literal "null".
        if (raw.isBlank() || raw == "null") return emptyList()
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()

        val links = mutableListOf<StreamLink>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val url = o.optString("url").trim()
            // This keeps http and https URLs and drops relative or empty ones.
            if (!url.startsWith("http")) continue
            // Fallback names number entries by their position in the feed. Skipped entries
            // therefore leave gaps, such as "Link 3" with no "Link 2".
            val name = Names.clean(o.optString("name")).ifEmpty { "Link ${i + 1}" }
            links += StreamLink(
                name = name,
                quality = o.optString("quality").trim(),
                url = url,
                source = Source.VIPROW,
                support = support(url),
            )
        }
        return links
    }

    /** Per-host (and, for todaystreams.cc, per-path) support
     *  classification of a stream link. */
    fun support(url: String): LinkSupport {
        val uri = runCatching { URI(url) }.getOrNull() ?: return LinkSupport.UNKNOWN
        val host = (uri.host ?: "").removePrefix("www.")
        val path = uri.path ?: ""
        return when {
            // The todaystreams.cc path rules must stay ahead of the generic host sets.
            host == "todaystreams.cc" && path.startsWith("/play/") -> LinkSupport.SUPPORTED
            host == "todaystreams.cc" && (path.startsWith("/watch/") || path.startsWith("/live/")) ->
                LinkSupport.UNSUPPORTED
            host in setOf("streame.center", "streamec.st", "embedcenter.st", "dlive.sx", "thedaddy.li", "dembed.st") ->
                LinkSupport.SUPPORTED
            host in setOf("flyembed.cfd", "abisnews.com", "liveon5.zip") -> LinkSupport.UNSUPPORTED
            else -> LinkSupport.UNKNOWN
        }
    }

    /** Extracts the JSON value after `KEY:` that follows the
     *  `ftbPageData` marker in the page. */
    private fun pageValue(html: String, key: String): Any? {
        val marker = html.indexOf("ftbPageData", 0).takeIf { it >= 0 } ?: return null
        // The search starts at the marker, so earlier occurrences of the key in the page are
        // ignored.
        val m = Regex("""\b$key\s*:\s*""").find(html, marker) ?: return null
        val tail = html.substring(m.range.last + 1)
        // JSONTokener stops at the end of the first complete
        // value — exactly what's needed here.
        return runCatching { JSONTokener(tail).nextValue() }.getOrNull()
    }

    private fun slugify(s: String): String {
        val cleaned = Names.clean(s).lowercase()
            .replace('-', ' ')
            .trim()
        // Hyphens become spaces first, then each whitespace run becomes one hyphen, so "arsenal -
        // chelsea" becomes "arsenal-chelsea". An empty result becomes "game".
        return URLEncoder.encode(cleaned.replace(Regex("\\s+"), "-"), "UTF-8")
            .ifEmpty { "game" }
    }

    /** Typical broadcast length in minutes, used to cap the
     *  feed's max duration. */
    private val TYPICAL_DURATION_MINUTES: Map<Sport, Long> = mapOf(
        Sport.RUGBY_LEAGUE to 2 * 60L,
        Sport.RUGBY_UNION to 2 * 60L,
        Sport.AFL to 2 * 60L + 50,
        Sport.FOOTBALL to 2 * 60L,
        Sport.BASKETBALL to 2 * 60L + 30,
        Sport.NFL to 3 * 60L + 30,
        Sport.ICE_HOCKEY to 2 * 60L + 50,
        Sport.BASEBALL to 3 * 60L + 30,
    )

    /** Sports whose feed title is split into two teams
     *  (see [Names.teams]). */
    private val TEAM_SPORTS: Set<Sport> = setOf(
        Sport.RUGBY_LEAGUE, Sport.RUGBY_UNION, Sport.AFL,
        Sport.FOOTBALL, Sport.BASKETBALL, Sport.NFL,
        Sport.ICE_HOCKEY, Sport.BASEBALL, Sport.TENNIS,
    )
}
