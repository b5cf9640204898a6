/*
 * Maps a list index to the content type of that item.
 */
package tv.belvavio.app.ui

class FavouritesContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
