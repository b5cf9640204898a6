/*
 * Turns an item-based content-type function into an index-based one by looking up the stream at
 * each position.
 */
package tv.belvavio.app.ui

import tv.belvavio.app.data.Twitch

internal class TwitchCategoryGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Twitch.Stream>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
