package tv.belvavio.app.ui

/** Maps a lazy-list index to the key of the item at that index. */
internal class TitleSeasonKeyLambda<T>(
  private val key: (T) -> Any,
  private val items: List<T>,
) : (Int) -> Any {
  /**
   * Throws IndexOutOfBoundsException when index falls outside items.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
