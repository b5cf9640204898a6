/*
 * Adapts a video key lambda to take an index into items.
 */
package tv.belvavio.app.ui

private class VideoKeyFunction (private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
                        override fun invoke(index: Int): Any? = key(items[index])
                    }
