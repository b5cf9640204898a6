package tv.belvavio.app.ui

/**
 * Default content type for the country list: the same (null) for every item.
 * A concrete class so `items()` needs no inline lambda.
 */
internal object CountryListNoKey : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null, so every country item shares one content type.
     */
    override fun invoke(code: Any?): Any? = null
}
