package tv.belvavio.app.sources

import java.time.Instant
import tv.belvavio.app.model.StreamLink

/** Orders links airing at [now] first, then by their next upcoming start, nearest first;
 *  links with no upcoming airing come last. */
class InBroadcastOrderComparator(private val now: Instant) : Comparator<StreamLink> {
    /**
     * Airing links key to Long.MIN_VALUE, others to their earliest start strictly after now, or
     * Long.MAX_VALUE if none.
     */
    override fun compare(a: StreamLink, b: StreamLink) = compareValues(
        a.airingAt(now).let { if (it) Long.MIN_VALUE else (a.airs.map { it.start.epochSecond }.filter { it > now.epochSecond }.minOrNull() ?: Long.MAX_VALUE) },
        b.airingAt(now).let { if (it) Long.MIN_VALUE else (b.airs.map { it.start.epochSecond }.filter { it > now.epochSecond }.minOrNull() ?: Long.MAX_VALUE) })
}
