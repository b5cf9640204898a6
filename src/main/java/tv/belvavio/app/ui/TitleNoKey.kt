package tv.belvavio.app.ui

// Default content type for the episode items: none.
private object TitleNoKey : (Any?) -> Nothing? {
  /**
   * Returns null for every item, so all episode items share one content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
