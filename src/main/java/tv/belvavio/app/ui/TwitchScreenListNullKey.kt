/*
 * Key function that ignores its argument and always returns null.
 */
package tv.belvavio.app.ui

internal object TwitchScreenListNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
