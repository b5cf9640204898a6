/*
 * Draws one grid cell: the game at the given index as a card showing the ViewModel's current time
 * and opening the game when clicked.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import tv.belvavio.app.model.Game

class GameGridItemContent(
    private val items: List<Game>,
    private val vm: AppViewModel,
    private val screen: Screen,
    private val firstFocus:
        Boolean,
    private val games: List<Game>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val g = items[index]
        // The first-game test compares references, so an equal but separate Game object is not
        // focused; it runs only when firstFocus is true.
        GameCard(
            g,
            vm.now,
            { vm.openGame(g) },
            // Only the very first game of the grid takes the initial focus.
            Modifier.focusMemory(screen, g.id, firstFocus && g === games.first()),
        )
    }
}
