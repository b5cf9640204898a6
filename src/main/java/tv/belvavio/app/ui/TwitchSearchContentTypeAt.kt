package tv.belvavio.app.ui

internal class TwitchSearchContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the content type of the item at index in items.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
