package tv.belvavio.app.ui

/**
 * Returns null for every item, so no item gets its own key.
 */
internal object TwitchSearchNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
