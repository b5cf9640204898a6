/*
 * Adapts an item content-type lambda to take an index into items instead.
 */
package tv.belvavio.app.ui

private class ReplayListContentTypeFunction (private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
            override fun invoke(index: Int): Any? = contentType(items[index])
        }
