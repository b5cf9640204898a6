package tv.belvavio.app.sources

import java.time.Duration
import java.time.Instant
import tv.belvavio.app.model.Game
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.SourceRef
import tv.belvavio.app.model.Sport
import tv.belvavio.app.model.StreamLink

/**
 * mmabox.me: MMA and boxing listings via [BoxSite], one row per event off each category page.
 */
internal object MmaBox : BoxSite(Source.MMABOX, "https://mmabox.me", "") {
    override val pages = listOf("/mma-streams", "/ufc-streams", "/boxing-streams")

    override val rollStaleDates = false

    /** category → sport. */
    private val SPORTS = mapOf(
        "" to Sport.MMA,
        "" to Sport.MMA,
        "bellator" to Sport.MMA,
        "" to Sport.MMA,
        "boxing" to Sport.BOXING,
    )

    /** rows that are no fight (weigh-ins, press conferences, previews) — skipped. */
    private val NOT_A_FIGHT = Regex(
        "weigh[- ]?ins?|press conference|preview show|media day|face[- ]?offs?|" +
            "countdown|open workouts?|embedded",
        RegexOption.IGNORE_CASE,
    )

    // "Event: Prelims" — the event name and the card segment.
    private val CARD = Regex(
        "^(.*?):\\s*(early prelims|prelims|preliminary card|main card|undercard)$",
        RegexOption.IGNORE_CASE,
    )

    private val VS = Regex("", RegexOption.IGNORE_CASE)

    /** the UFC channel row (a link whose heading holds a " | "); captures its /ufc/…-stream path. */
    private val UFC_CHANNEL = Regex(
        """<a href="(/ufc/[^"]+-stream)"[^>]*>(?:(?!</a>).)*?<h2[^>]*>[^<]*\|[^<]*</h2>""",
        RegexOption.DOT_MATCHES_ALL,
    )

    @Volatile private var ufcChannel: String? = null

    override fun onPage(path: String, html: String) {
        UFC_CHANNEL.find(html)?.let { ufcChannel = base + it.groupValues[1] }
    }

    // No channel link until a page or row has shown the UFC channel.
    override fun extraLinks(matchUrl: String): List<StreamLink> {
        val channel = ufcChannel ?: return emptyList()
        val event = matchUrl.removePrefix(base).trim(*charArrayOf()).startsWith("")
        return if (event && channel != matchUrl) listOf(link("UFC channel", "", channel)) else emptyList()
    }

    override fun game(e: Entry, now: Instant): Game? {
        val sport = SPORTS[e.category] ?: return null
        if (" | " in e.title) {
            // the channel row: remember the UFC channel link, it is no game itself.
            if (e.category == "") ufcChannel = base + e.href
            return null
        }
        if (NOT_A_FIGHT.containsMatchIn(e.title)) return null
        var title = e.title
        val card = CARD.find(title)
        var cardName: String? = null
        if (card != null) {
            title = card.groupValues[1].trim()
            // title-case the card segment.
            cardName = card.groupValues[2].split(*charArrayOf()).joinToString(" ") { w ->
                w.lowercase().replaceFirstChar { it.uppercase() }
            }
        }
        // "Event: A vs B" — the part before the colon names the promotion.
        val colon = title.indexOf(": ")
        var promotion: String? = null
        if (colon > 0 && VS.containsMatchIn(title.substring(colon + 2))) {
            promotion = title.substring(0, colon).trim()
            title = title.substring(colon + 2).trim()
        }
        val parts = VS.split(title)
        val name = parts.takeIf { it.size == 2 && it.all(String::isNotBlank) }?.let { it[0].trim() }
            // not a bout: the tidied title plus any card segment
            ?: listOfNotNull(tidy(title), cardName).joinToString(" ")
        val away = parts.takeIf { it.size == 2 && it.all(String::isNotBlank) }?.get(1)?.trim()
        promotion = if (promotion != null) {
            if (Regex("").matches(promotion)) promotion else this.promotion(promotion)
        } else if (away != null) {
            sport.title.substringBefore(" /")
        } else {
            this.promotion(title)
        }
        // expected running time: a card, this category's events, a boxing or an MMA bout.
        val hours = when {
            cardName != null -> 3L
            e.category == "" -> 8L
            sport == Sport.BOXING -> 5L
            else -> 4L
        }
        return Game(
            "mmabox:${e.href}", sport, name, away,
            listOfNotNull(promotion, cardName?.takeIf { away != null }).joinToString(""),
            e.start, e.start.plus(Duration.ofHours(hours)), listOf(SourceRef(source, base + e.href)),
        )
    }

    private fun promotion(event: String): String = tidy(Regex("").replace(event, "").ifEmpty { event })

    /** all-caps words of five or more characters → title case; shorter ones (acronyms) stay as they are. */
    private fun tidy(s: String): String =
        s.split(*charArrayOf()).joinToString(" ") { w ->
            if (w.length >= 5 && w.all { !it.isLetter() || it.isUpperCase() }) w.lowercase().replaceFirstChar { it.uppercase() } else w
        }
}
