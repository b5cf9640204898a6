package tv.belvavio.app.ui

internal class TwitchSearchKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the key of the item at index, which must index items.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
