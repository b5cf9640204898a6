/*
 * Builds keys from both the index and items[index], passing each to key.
 */
package tv.belvavio.app.ui

private class ReplayPageIndexedKeyFunction (private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
                override fun invoke(index: Int): Any = key(index, items[index])
            }
