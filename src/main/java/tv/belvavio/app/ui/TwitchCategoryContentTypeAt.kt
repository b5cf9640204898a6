package tv.belvavio.app.ui

internal class TwitchCategoryContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the content type of the item at p1 in items.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
