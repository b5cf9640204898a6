/*
 * Builds one cricket Game per listing entry, skipping titles marked TBC or with no home team, and
 * sets the end time from the format's usual length.
 */
package tv.belvavio.app.sources

import java.time.Duration
import java.time.Instant

import tv.belvavio.app.model.Game
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.SourceRef
import tv.belvavio.app.model.Sport

/** cricwatch.io cricket listings; the match format is read off the entry's category. */
object CricWatch : BoxSite(Source.CRICWATCH, "https://cricwatch.io", "CricWatch") {
    override val pages = listOf("/all-matches-streams")
    override val rollStaleDates = false

    private val FORMATS = mapOf("test-match" to "Test", "odi-match" to "ODI", "t20" to "T20")
    private val HOURS = mapOf("Test" to 8L, "ODI" to 8L, "T20" to 4L)

    override fun game(e: Entry, now: Instant): Game? {
        if (e.title.contains("\\bTBC\\b".toRegex())) return null // still to be confirmed
        val (home, away) = Names.teams(e.title, true)
        if (home.isEmpty()) return null
        // Unknown categories are title-cased word by word, so "the-hundred" becomes "The Hundred"
        // and, being absent from HOURS, gets the 8-hour default.
        val format = FORMATS[e.category] ?: e.category.split('-').joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
        // The id pairs the link with the start second, so one link at two start times yields two
        // distinct games.
        return Game(
            id = "cricwatch:${e.href}@${e.start.epochSecond}",
            sport = Sport.CRICKET,
            home = home,
            away = away,
            competition = format,
            start = e.start,
            end = e.start.plus(Duration.ofHours(HOURS[format] ?: 8)),
            refs = listOf(SourceRef(source, base + e.href)),
        )
    }
}
