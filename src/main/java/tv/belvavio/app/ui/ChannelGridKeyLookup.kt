/*
 * Maps a grid index to the stable key of its item.
 */
package tv.belvavio.app.ui

internal class ChannelGridKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
