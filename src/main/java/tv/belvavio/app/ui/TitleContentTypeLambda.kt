package tv.belvavio.app.ui

/** Maps a lazy-list index to the content type of the item at that index. */
internal class TitleContentTypeLambda<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>,
) : (Int) -> Any? {
  /**
   * Throws IndexOutOfBoundsException when index falls outside items.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
