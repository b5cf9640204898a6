package tv.belvavio.app.ui

// Default content type for the version items: none.
private object SourcesNoKey : (Any?) -> Nothing? {
  /**
   * Returns null for every item, so all version items share one content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
