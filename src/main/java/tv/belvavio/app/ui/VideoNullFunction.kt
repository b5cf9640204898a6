/*
 * Video item lambda that ignores its argument and returns null.
 */
package tv.belvavio.app.ui

private object VideoNullFunction : (Any?) -> Nothing? {
                        override fun invoke(item: Any?): Nothing? = null
                    }
