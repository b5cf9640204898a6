package tv.belvavio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tv.belvavio.app.model.Sport

// --------------------------------------------------------- responsive sizing
// Compact layouts get tighter padding, narrower cards and a 2-column grid.
private val LIVE_FIRST = listOf(Sport.RUGBY_LEAGUE, Sport.MMA)

@Composable private fun pagePadding(): Dp = if (localCompact.current) 16.dp else 28.dp
@Composable private fun cardWidth(): Dp = if (localCompact.current) 168.dp else 200.dp
/**
 * Card grids use 2 columns when compact and 4 otherwise.
 */
@Composable private fun gridColumns(): GridCells.Fixed = GridCells.Fixed(if (localCompact.current) 2 else 4)

// --------------------------------------------------------------------- home
@Composable
fun HomeScreen(vm: AppViewModel, screen: Screen.Home) {
    val now = vm.now
    val compact = localCompact.current
    val pad = pagePadding()
    // Compute the derived lists at the screen level so the lazy column's
    // content can capture them.
    val featured = vm.featured()
    val live = vm.liveGames()
    val soon = vm.soonGames()
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    )
    {
        // top bar — wordmark + status; hidden in compact mode.
        if (!compact) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = pad, top = 14.dp, end = pad),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Wordmark(22)
                // The weighted spacer pushes the loading note and the clock to the end edge.
                Spacer(Modifier.weight(1f))
                if (vm.loading)
                    Text("Updating…", style = Type.small, modifier = Modifier.padding(end = 14.dp))
                // vm.now must be non-null whenever the top bar is shown, because !! throws
                // otherwise; compact mode never reads it here.
                Text(TimeFmt.clock(now!!), style = Type.body.copy(color = GS.muted))
            }
        }
        // The weight(1f) gives the list all the height left below the top bar, or the whole column
        // in compact mode, so it scrolls instead of growing.
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(start = pad, top = 4.dp, end = pad, bottom = 28.dp),
            state = screen.list("main"),
        ) {
            // Passing this gives the helper the lazy list scope so it can add items.
            homeScreenContent(featured, vm, live, soon, screen, this)
        }
    }
}
