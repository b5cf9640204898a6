package tv.belvavio.app.ui

/**
 * Looks up the item at an index and asks span for its grid width; an index outside items throws.
 */
private class ReplayListSpanFunction (private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Any?) -> androidx.compose.foundation.lazy.grid.GridItemSpan, private val items: List<Any?>) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
            override fun invoke(p1: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, p2: Int): androidx.compose.foundation.lazy.grid.GridItemSpan = p2.let { p2: Int -> span(p1, items[p2]) }
        }
