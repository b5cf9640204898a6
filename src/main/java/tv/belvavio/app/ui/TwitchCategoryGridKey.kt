/*
 * Converts an item-based key function into the index-based key lookup a lazy grid takes.
 */
package tv.belvavio.app.ui

import tv.belvavio.app.data.Twitch

internal class TwitchCategoryGridKey(
    private val key: (Any?) -> Any,
    private val items: List<Twitch.Stream>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
