package tv.belvavio.app.ui

/**
 * Default content type for this list: the same (null) for every item.
 * A concrete class so `items()` needs no inline lambda.
 */
internal object FreeToAirListNoKey : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null, so every item in this list shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
