package tv.belvavio.app.sources

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import tv.belvavio.app.model.Game
import tv.belvavio.app.model.LinkSupport
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.StreamLink
import tv.belvavio.app.net.Http
import tv.belvavio.app.net.scan
import tv.belvavio.app.stream.Casthill

/**
 * Engine for sites built on the same "box" template: a listing page of game cards
 * (`<a href=".../...-stream"><h2>title</h2>...<time content="ISO"/>`) and, per game,
 * a set of stream-link buttons (`data-openuri` paths returning a player page).
 */
abstract class BoxSite(val source: Source, val base: String, private val name: String) {

    protected open val rollStaleDates: Boolean = true

    /** Listing pages (paths relative to [base]) to sweep for the schedule. */
    protected abstract val pages: List<String>

    protected class Entry(val page: String, val href: String, val category: String, val title: String, val start: Instant)

    /** Per-page hook: stash whatever a site's [game] needs from the listing HTML. */
    protected open fun onPage(path: String, html: String) {}

    /** Turn one listing card into a [Game], or null to drop it. */
    protected abstract fun game(e: Entry, now: Instant): Game?

    suspend fun schedule(now: Instant): List<Game> = coroutineScope {
        pages.map { path ->
            async { runCatching { entries(path, now) }.getOrElse { emptyList() } }
        }.awaitAll().flatten()
            .distinctBy { it.href to it.start }
            .mapNotNull { game(it, now) }
            .filter { now.isBefore(it.end) }
    }

    protected suspend fun entries(path: String, now: Instant): List<Entry> {
        val html = Http.text(base + path)
        onPage(path, html)
        // Two card shapes: ITEM for `-stream` hrefs, ITEM_ANY_PATH for any href on cards that carry
        // an `onclick="event.stopPropagation()"`. ITEM_ANY_PATH wins when it found cards and at least
        // as many as ITEM.
        val plain = ITEM.scan(html).toList()
        val links = ITEM_ANY_PATH.scan(html).toList()
        val matches = if (links.isNotEmpty() && links.size >= plain.size) links else plain
        return matches.mapNotNull { m ->
            val (href, heading, time) = m.destructured
            val start = runCatching { OffsetDateTime.parse(time).toInstant() }.getOrNull() ?: return@mapNotNull null
            val title = Names.clean(unescape(heading.replace(Regex(""), "")))
            if (title.isEmpty()) return@mapNotNull null
            Entry(path, href, href.trim('/').substringBefore('/'), title, if (rollStaleDates) rollForward(start, now) else start)
        }
    }

    suspend fun links(matchUrl: String): List<StreamLink> {
        val html = Http.text(matchUrl, "$base/")
        val direct = if (Casthill.hasPlayer(html)) listOf(link(name, "", matchUrl)) else emptyList()
        // Buttons whose path ends in `stream-N` / `link-N`; failing those, any `data-openuri` button,
        // numbered from its "Link N" text or its position.
        var buttons = BUTTON.scan(html).map { m ->
            val (path, n, body) = m.destructured
            val flag = FLAG.find(body)?.groupValues?.get(1)?.let { language(it) }
            val quality = if (HD.containsMatchIn(body)) "" else ""
            Button(link(name + " $n" + if (flag == null) "" else " ($flag)", quality, Http.resolve(matchUrl, path)), flag != null)
        }.distinctBy { it.link.url }.toList()
        if (buttons.isEmpty()) {
            buttons = BUTTON_ANY_PATH.scan(html).mapIndexed { i, m ->
                val (path, body) = m.destructured
                val n = LINK_N.find(body)?.groupValues?.get(1) ?: "${i + 1}"
                val flag = FLAG.find(body)?.groupValues?.get(1)?.let { language(it) }
                val quality = if (HD.containsMatchIn(body)) "" else ""
                Button(link(name + " $n" + (if (flag == null) "" else " ($flag)"), quality, Http.resolve(matchUrl, path)), flag != null)
            }.distinctBy { it.link.url }.toList()
        }
        // English streams sort to the front; foreign ones trail the list, after the site's extra links.
        // Within each group, links are ordered by quality.
        val (english, foreign) = buttons.partition { !it.foreign }
        val ordered = { l: List<Button> -> l.map { it.link }.sortedBy { it.quality != "" } }
        if (direct.isEmpty() && buttons.isEmpty()) return emptyList()
        return (direct + ordered(english) + extraLinks(matchUrl) + ordered(foreign))
            .distinctBy { it.url }.take(MAX_LINKS)
    }

    /** Additional links a site places after its English buttons and before foreign ones. */
    protected open fun extraLinks(matchUrl: String): List<StreamLink> = emptyList()

    private class Button(val link: StreamLink, val foreign: Boolean)

    protected fun link(label: String, quality: String, url: String) =
        StreamLink(label, quality, url, source, LinkSupport.SUPPORTED)

    /** A start more than 6 hours before [now] is moved forward by whole days until it lies
     *  after `now - 6h`, keeping the same time of day. */
    private fun rollForward(start: Instant, now: Instant): Instant {
        val fold = now.minus(Duration.ofHours(6))
        if (!start.isBefore(fold)) return start
        val days = Duration.between(start, fold).toDays() + 1
        return start.plus(Duration.ofDays(days))
    }

    /** Language label for a button's flag, or null when the flag counts as English. */
    private fun language(flag: String): String? {
        if (flag in ENGLISH) return null
        return when (flag) {
            "spain", "mexico", "argentina" -> "Spanish"
            "portugal", "brazil" -> "Portuguese"
            "germany" -> "German"
            "italy" -> "Italian"
            "france" -> "French"
            "japan" -> "Japanese"
            else -> flag.split('-').joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }
        }
    }

    companion object {
        private const val MAX_LINKS = 10

        private val ITEM = Regex(
            "<a href=\"(/[^\"]+-stream)\"[^>]*>.*?<h2[^>]*>(.*?)</h2>.*?<time content=\"([^\"]+)\"",
            RegexOption.DOT_MATCHES_ALL,
        )
        private val BUTTON = Regex(
            "<button[^>]*data-openuri=\"(/[^\"]+/(?:stream|link)-(\\d+))\"[^>]*>(.*?)</button>",
            RegexOption.DOT_MATCHES_ALL,
        )
        private val ITEM_ANY_PATH = Regex(
            "<a href=\"(/[^\"]+)\" onclick=\"event\\.stopPropagation\\(\\)\">(?:(?!</a>).)*?<h2[^>]*>((?:(?!</h2>).)*)</h2>(?:(?!<a href=).)*?<time content=\"([^\"]+)\"",
            RegexOption.DOT_MATCHES_ALL,
        )
        private val BUTTON_ANY_PATH = Regex("<button[^>]*data-openuri=\"(/[^\"|]+)\"[^>]*>(.*?)</button>", RegexOption.DOT_MATCHES_ALL)
        private val LINK_N = Regex("Link\\s*(\\d+)")
        private val HD = Regex("")
        private val FLAG = Regex("flag-([a-z-]+)")

        // Flags treated as English feeds.
        private val ENGLISH = setOf("", "", "england", "united-kingdom", "", "", "united-states", "australia", "canada", "ireland")

        private fun unescape(s: String) = s.replace("", "&").replace("&#039;", "'").replace("&#39;", "'").replace("&quot;", "\"")
    }
}
