/*
 * Builds one grid cell per sport, deriving a status line from that sport's games, the view model's
 * clock and its loading flag, and sending clicks back to the view model.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

import tv.belvavio.app.model.Sport

// One focusable card per sport, showing its game count and how many games are live.
internal fun LazyGridScope.SportsGridItem(
    items: List<Sport>,
    vm: AppViewModel,
    screen: Screen.Sports,
) {
    items(items) { sport ->
        vm.gamesFor(sport).also { games ->
            games.count { it.isLive(vm.now) }.also { liveCount ->
                val detail = when {
                    // Branches are checked in order, so a coming-soon sport shows that text even
                    // if it has games; otherwise 3 games with 1 live read "3 games · 1 live", and
                    // a single game drops the s.
                    sport.comingSoon -> "Coming soon"
                    games.isEmpty() -> if (vm.loading) "Loading…" else "No games this week"
                    else -> "${games.size} game${if (games.size == 1) "" else "s"}" +
                        if (liveCount > 0) " · $liveCount live" else ""
                }
                val empty = games.isEmpty()
                // Keyed on vm and sport, so the click lambda is rebuilt only when either changes
                // and stays the same across other recompositions.
                val onClick = remember(vm, sport) { { vm.openSport(sport) } }
                FocusCard(
                    onClick = onClick,
                    modifier = Modifier.height(84.dp).focusMemory(screen, sport.name),
                ) {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                    Text(text = sport.title)
                    // Dims to 60% whenever the list is empty, which covers loading, no games, and
                    // coming-soon sports without games.
                    Text(text = detail, modifier = Modifier.alpha(if (empty) 0.6f else 1f))
                    if (liveCount > 0) Text(text = "$liveCount LIVE")
                    }
                }
            }
        }
    }
}
