package tv.belvavio.app.ui

/**
 * Default content type for the channel grid: the same (null) for every item.
 * A concrete class so `items()` needs no inline lambda.
 */
internal object ChannelGridNoKey : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null, so every grid item shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
