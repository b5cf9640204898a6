/*
 * Orders links by Repository.tvChannel for the given game, and compareValues ranks a null result
 * before any other value.
 */
package tv.belvavio.app.data

import tv.belvavio.app.model.Game
import tv.belvavio.app.model.StreamLink

internal class TvChannelComparator(private val game: Game) : Comparator<StreamLink> {
    override fun compare(a: StreamLink, b: StreamLink): Int =
        compareValues(Repository.tvChannel(game, a), Repository.tvChannel(game, b))
}
