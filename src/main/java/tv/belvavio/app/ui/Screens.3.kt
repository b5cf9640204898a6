package tv.belvavio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.belvavio.app.model.Game

/** Top-level composable that switches on the current screen. */
@Composable
fun ScreenBody(model: AppViewModel) {
    // Binding the subject to screen smart-casts it, so each branch receives its specific screen
    // type.
    when (val screen = model.screen) {
        is Screen.Home -> HomeScreen(model, screen)

        is Screen.Schedule -> ScheduleScreen(model, screen)

        is Screen.Standings -> StandingsScreen(model, screen)

        is Screen.Game -> GameScreen(model, screen)

        is Screen.Search -> SearchScreen(model, screen) { g -> model.go(Screen.Game(g)) }

        is Screen.LeagueDetail -> LeagueDetailScreen(model, screen)

        is Screen.TeamDetail -> TeamDetailScreen(model, screen)

        is Screen.PersonDetail -> PersonDetailScreen(model, screen)

        is Screen.Player -> PlayerScreen(model, screen)
    }
}

// MARK: - Home

private fun featuredBannerPlayer(model: AppViewModel, game: Game) {
    model.go(Screen.Player(game, null, 0))
}

/** A data-loading indicator (spinner + muted message). */
@Composable
internal fun LoadingBox() {
    Row(
        modifier = Modifier
            .padding(top = 30.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = GS.blue,
            strokeWidth = 3.dp,
        )
        Text("Loading the schedule…", style = Type.body.copy(color = GS.muted), modifier = Modifier.padding(start = 14.dp))
    }
}

@Composable
private fun ErrorBox(model: AppViewModel, screen: Screen) {
    Column(modifier = Modifier.padding(top = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // A null loadError falls back to a fixed message, so the box always has text.
        EmptyBox(model.loadError ?: "Nothing to show yet.")
        GsButton("Try again", { model.refresh() }, Modifier.focusMemory(screen, "retry", true), GsIcons.refresh)
    }
}

@Composable
private fun GameGrid(model: AppViewModel, screen: Screen, games: List<Game>, header: @Composable (() -> Unit)?, empty: String, firstFocus: Boolean = true) {
    val pad = pagePadding()
    val columns = gridColumns()
    // The scroll state comes from the screen under the "grid" name, the same name the first card's
    // focus memory uses.
    val grid = screen.grid("grid")
    LazyVerticalGrid(
        columns = columns,
        state = grid,
        contentPadding = PaddingValues(pad, 18.dp, pad, 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxSize(),
        content = {
            if (header != null) {
                // The header spans every column, whatever count gridColumns() returns.
                item(key = "header", span = { GridItemSpan(maxLineSpan) }) { Box(modifier = Modifier.padding(bottom = 4.dp)) { header() } }
            }
            if (games.isEmpty()) {
                // An empty list shows a single full-width message instead of cards, so the grid
                // never renders with no items apart from the header.
                item(key = "empty", span = { GridItemSpan(maxLineSpan) }) { EmptyBox(empty) }
            } else {
                // Cards are keyed by game id, so ids must be unique within the list, because the
                // lazy grid rejects a repeated key. Only the first card carries the "grid" focus
                // memory, and firstFocus decides whether it may take initial focus.
                itemsIndexed(games, key = { _, it -> it.id }) { index, game ->
                    GameCard(game, { model.openGame(game) }, if (index == 0) Modifier.focusMemory(screen, "grid", firstFocus) else Modifier)
                }
            }
        },
    )
}

// MARK: - Schedule

@Composable
private fun ScheduleScreen(model: AppViewModel, screen: Screen.Schedule) {
}
