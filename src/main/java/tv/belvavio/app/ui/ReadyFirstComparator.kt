package tv.belvavio.app.ui

import tv.belvavio.app.data.Torrentio

/** Orders versions whose hash is in [ready] ahead of the rest. */
class ReadyFirstComparator(private val ready: Set<String>) : Comparator<Torrentio.Version> {
    /**
     * false sorts before true, so ready versions come first and the rest tie.
     */
    override fun compare(a: Torrentio.Version, b: Torrentio.Version): Int =
        compareValues(a.hash !in ready, b.hash !in ready)
}
