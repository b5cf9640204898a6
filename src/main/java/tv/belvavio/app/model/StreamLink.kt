package tv.belvavio.app.model

import java.time.Instant

// A stream link. [airs] holds the time windows in which the link is on air
// (start inclusive, end exclusive); [isChannel] marks a channel rather than
// a single game.
data class StreamLink(
    val name: String,
    val quality: String,
    val url: String,
    val source: Source,
    val support: LinkSupport,
    val airs: List<ClosedRange<Instant>> = emptyList(),
    val isChannel: Boolean = false,
) {
    /**
     * endInclusive is treated as exclusive, per the window rule; empty airs never matches.
     */
    fun airingAt(t: Instant): Boolean = airs.any { t >= it.start && t < it.endInclusive }
}
