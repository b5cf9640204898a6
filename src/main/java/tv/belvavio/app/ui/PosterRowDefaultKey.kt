package tv.belvavio.app.ui

// Default content type for the list items: none.
object PosterRowDefaultKey : (Any?) -> Nothing? {
    /**
     * Null for every item gives all posters one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
