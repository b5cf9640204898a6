package tv.belvavio.app.ui

// Default content type for the list items: none.
object MoviesHomeDefaultKey : (Any?) -> Nothing? {
    /**
     * Null for every item puts all rows in one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
