/*
 * Key selector that returns null for every item it is given.
 */
package tv.belvavio.app.ui

object GameRowNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
