package tv.belvavio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.belvavio.app.model.Game
import tv.belvavio.app.model.Sport

@Composable
private fun PageTitle(title: String, sub: String? = null) {
    Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), Arrangement.Start, Alignment.Bottom) {
        Text(title, Modifier.weight(1f), style = Type.h1)
        if (sub != null) Text(sub, style = Type.small.copy(fontSize = 13.sp))
    }
}

// Sports shown first on the live screen, in this order; the rest follow by ordinal.
private val LIVE_FIRST = listOf(Sport.RUGBY_LEAGUE, Sport.MMA)

@Composable
fun LiveScreen(vm: AppViewModel, screen: Screen.Live) {
    val games = vm.liveGames()
    // groupBy keeps the order in which liveGames returns the games within each sport.
    val grouped = games.groupBy { it.sport }
    // Listed sports sort by their LIVE_FIRST position, and all others get 99 so they come after.
    // Ties are broken by enum ordinal, so RUGBY_LEAGUE is 0, MMA is 1, and every other sport
    // follows in ordinal order.
    val ordered = grouped.toList().sortedWith(
        compareBy({ LIVE_FIRST.indexOf(it.first).let { i -> if (i < 0) 99 else i } }, { it.first.ordinal })
    )
    val pad = pagePadding()
    val columns = gridColumns()
    val grid = screen.grid("grid")
    LazyVerticalGrid(columns, Modifier.fillMaxSize(), grid,
        contentPadding = PaddingValues(pad, 18.dp, pad, 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        item(span = { GridItemSpan(maxLineSpan) }) { PageTitle("Live Now") }
        if (games.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { EmptyBox("Nothing live") }
        else ordered.forEach { (sport, sportGames) ->
            item(span = { GridItemSpan(maxLineSpan) }) { SportDivider(sport) }
            // Keys must be unique across the whole grid, not just within one sport, because
            // Compose rejects duplicate keys in a single lazy grid.
            items(sportGames, key = { it.id }) { g ->
                GameCard(g, onClick = { vm.open(g, screen) })
            }
        }
    }
}

// Grid content of GameGrid: a full-width header, an optional full-width empty message, then one card per game.
private fun LazyGridScope.gameGridContent(
    list: List<Game>,
    empty: String?,
    header: @Composable () -> Unit,
    model: AppViewModel,
    screen: Screen,
    comingUp: Boolean,
) {
    item(span = { GridItemSpan(maxLineSpan) }) { header() }
    // With an empty list and no message, only the header is shown.
    if (list.isEmpty() && empty != null) {
        item(span = { GridItemSpan(maxLineSpan) }) { EmptyBox(empty) }
    }
    items(list, key = { it.id }) { g ->
        GameCard(g, onClick = { model.open(g, screen) }, comingUp = comingUp)
    }
}
