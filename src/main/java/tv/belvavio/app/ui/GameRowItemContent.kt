/*
 * Draws one row entry: the game at the given index as a card of width w that opens the game when
 * clicked.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import tv.belvavio.app.model.Game

class GameRowItemContent(
    private val items: List<Game>,
    private val vm: AppViewModel,
    private val w: Dp,
    private val screen: Screen,
    private val key: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val g = items[index]
        // The focus key joins the row key and game id, so row "new" with id 7 gives "new:7" and
        // one game in two rows keeps separate focus memory.
        GameCard(
            g,
            vm.now,
            { vm.openGame(g) },
            Modifier.width(w).focusMemory(screen, "${key}:${g.id}"),
        )
    }
}
