package tv.belvavio.app.sources

import java.time.Duration
import java.time.Instant

import tv.belvavio.app.model.Game
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.SourceRef
import tv.belvavio.app.model.Sport

/** rugbybox.me rugby listings via [BoxSite]; league or union is read off the entry's category. */
object RugbyBox : BoxSite(Source.RUGBYBOX, "https://rugbybox.me", "RugbyBox") {
    override val pages = listOf("/rugby-league-streams", "/rugby-union-streams")

    /** Categories of rugby league; every other category is union. */
    private val LEAGUE = setOf("nrl", "rugby-league", "super-league", "state-of-origin")

    override fun game(e: Entry, now: Instant): Game? {
        val (home, away) = Names.teams(e.title, true)
        // An empty home team means the title could not be split into teams.
        if (home.isEmpty()) return null
        // The competition is the category title-cased per hyphen segment, e.g. "super-rugby"
        // becomes "Super Rugby"; a game runs two hours.
        return Game(
            "rugbybox:${e.href}", if (e.category in LEAGUE) Sport.RUGBY_LEAGUE else Sport.RUGBY_UNION, home, away,
            e.category.split('-').joinToString(" ") { it.replaceFirstChar(Char::uppercase) },
            e.start, e.start.plus(Duration.ofHours(2)), listOf(SourceRef(source, base + e.href)),
        )
    }
}
