package tv.belvavio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.belvavio.app.model.Sport

/**
 * One card per sport, below a full-width banner and a full-width "Replays" card. Sports
 * without games are hidden unless showEmptySports is on.
 */
@Composable
fun SportsScreen(vm: AppViewModel, screen: Screen.Sports) {
    val topInset = pagePadding()
    val sports = Sport.entries.filter { vm.showEmptySports || vm.gamesFor(it).isNotEmpty() }
    val columns = gridColumns()
    val gridState = screen.grid("grid")
    LazyVerticalGrid(
        columns = columns,
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(start = topInset, top = 18.dp, end = topInset, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) { Brandmark() }
        item(key = "replays", span = { GridItemSpan(maxLineSpan) }) {
            FocusCard(
                onClick = { vm.openReplays() },
                modifier = Modifier.fillMaxWidth().focusMemory(screen, "replays", true),
                fill = GS.banner, border = GS.bannerBorder, outlined = false,
            ) {
                ReplaysCardContent()
            }
        }
        // Keys by sport name, so a card keeps its grid identity when the filter adds or removes
        // sports.
        items(sports, key = { it.name }) { sport ->
            val games = vm.gamesFor(sport)
            SportCard(
                name = sport.display,
                subtitle = sport.subtitle,
                color = sport.color, glyph = sport.glyph,
                label = "${sport.display}: ${games.size} games",
                dimmed = games.isEmpty() && vm.showEmptySports,
                onClick = { vm.openSport(sport) },
                modifier = Modifier.focusMemory(screen, sport.name),
            )
        }
    }
}

/**
 * A sport's games for one day, grouped by competition, with a strip of days to pick from.
 */
@Composable
fun SportScreen(vm: AppViewModel, screen: Screen.SportPage) {
    val now = vm.now
    val topInset = pagePadding()
    val sport = screen.sport
    val allGames = vm.gamesFor(sport)
    // Days to offer: today plus every local day that has one of this sport's games,
    // soonest first, at most 8.
    val today = TimeFmt.localDate(now!!)
    // Today is always added, so the day strip is never empty even for a sport with no games; three
    // games on two days give at most three entries.
    val dates = (listOf(today) + allGames.map { TimeFmt.localDate(it.start) })
        .distinct().sorted().take(8)
    // A null day means nothing has been picked yet, so today is shown.
    val day = screen.day ?: today
    val dayGames = allGames.filter { TimeFmt.localDate(it.start) == day }
    // groupBy keeps competitions in first-seen order and games in their original order within each
    // group.
    val groups = dayGames.groupBy { it.competition }
    val columns = gridColumns()
    val gridState = screen.grid("grid")
    LazyVerticalGrid(
        columns = columns,
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(start = topInset, top = 18.dp, end = topInset, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        sportScreenGrid(sport, dayGames, groups, screen, vm, allGames, dates, now, day, this)
    }
}
