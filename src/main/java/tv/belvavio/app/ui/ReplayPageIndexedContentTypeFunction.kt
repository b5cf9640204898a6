/*
 * Gives null as content type for every index, after reading items[index].
 */
package tv.belvavio.app.ui

private class ReplayPageIndexedContentTypeFunction (private val items: List<Any?>) : (Int) -> Any? {
                override fun invoke(index: Int): Any? = items[index].let { null }
            }
