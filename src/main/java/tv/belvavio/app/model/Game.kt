/*
 * A scheduled game, judged live or over against a supplied instant.
 */
package tv.belvavio.app.model

import java.time.Instant

data class Game(
    val id: String,
    val sport: Sport,
    val home: String,
    val away: String?,
    val competition: String,
    val start: Instant,
    val end: Instant,
    val refs: List<SourceRef>,
) {
    val title: String get() = if (away != null) "$home v $away" else home

    /**
     * Start inclusive, end exclusive: at exactly end the game is over, not live.
     */
    fun isLive(now: Instant): Boolean = !now.isBefore(start) && now.isBefore(end)

    fun isOver(now: Instant): Boolean = !now.isBefore(end)
}
