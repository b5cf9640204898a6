/*
 * Sorts links whose URL yields no dliveChannel before those that do, because false precedes true.
 */
package tv.belvavio.app.data

import tv.belvavio.app.model.StreamLink

internal class DliveChannelComparator : Comparator<StreamLink> {
    override fun compare(a: StreamLink, b: StreamLink): Int =
        compareValues(Repository.dliveChannel(a.url) != null, Repository.dliveChannel(b.url) != null)
}
