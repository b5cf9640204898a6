/*
 * Maps a grid index to the content type of its item; an index outside the items throws.
 */
package tv.belvavio.app.ui

internal class ChannelGridContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
