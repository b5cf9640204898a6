package tv.belvavio.app.ui

// Default content type for the season items: none.
private object TitleSeasonNoKey : (Any?) -> Nothing? {
  /**
   * Returns null for every item, so all season items share one content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
