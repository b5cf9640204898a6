/*
 * Renders one recent search query as a button, after casting the item at the index to String.
 * Clicking the button hands the query back to the screen through RecentQueryAction.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Row content for one recent query in the movie search list.
class MovieSearchItemContent(
    private val items: List<Any?>,
    private val screen: Screen.MovieSearch,
    private val recent: List<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val q = items[index] as String
        // Only the first recent query is the default focus target, and recent.first() throws if
        // recent is empty.
        GsButton(
            q,
            modifier = Modifier.focusMemory(screen, "recent:$q", q == recent.first()),
            icon = GsIcons.search,
            onClick = remember(screen, q) { RecentQueryAction(screen, q) },
        )
    }
}
