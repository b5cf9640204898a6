package tv.belvavio.app.data

import tv.belvavio.app.model.Game

/** Orders games by their start time. */
class StartTimeComparator : Comparator<Game> {
    /**
     * compareValues ranks a null start before any non-null start.
     */
    override fun compare(first: Game, second: Game) = compareValues(first.start, second.start)
}
