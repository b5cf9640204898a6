/*
 * Draws one game row in a lazy list, labelled with its title and sport title. Selecting the row
 * calls onGame with that game.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import tv.belvavio.app.model.Game

class GameItemContent(private val items: List<Game>, private val live: List<Game>, private val focus: FocusRequester, private val onGame: (Game) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val g = items[index]
        // Only the row equal to live's first game takes the focus requester, so live must not be
        // empty.
        QualityItem(
            "${g.title} · ${g.sport.title}",
            false,
            if (g == live.first()) Modifier.focusRequester(focus) else Modifier,
            remember(onGame, g) { { onGame(g) } },
        )
    }
}
