/*
 * Maps a list index to the item's key; the index must be in range.
 */
package tv.belvavio.app.ui

class LiveScreenKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
