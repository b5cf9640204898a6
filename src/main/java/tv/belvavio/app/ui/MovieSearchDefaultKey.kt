package tv.belvavio.app.ui

// Default content type for the list items: none.
object MovieSearchDefaultKey : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
