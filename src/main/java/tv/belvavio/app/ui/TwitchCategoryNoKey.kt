/*
 * A key function that returns null for every item.
 */
package tv.belvavio.app.ui

internal object TwitchCategoryNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
