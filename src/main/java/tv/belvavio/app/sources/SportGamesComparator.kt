/*
 * Orders airings by their start value, earliest first; equal starts compare as equal.
 */
package tv.belvavio.app.sources

internal class SportGamesComparator : Comparator<FreeToAir.Airing> {
    override fun compare(a: FreeToAir.Airing, b: FreeToAir.Airing) = compareValues(a.start, b.start)
}
