package tv.belvavio.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import java.time.LocalDate
import tv.belvavio.app.model.Game
import tv.belvavio.app.model.Sport

/** Maps a nav target to the concrete screen. */
fun screenOf(target: String, date: LocalDate): Screen = when (target) {
    "browse" -> Screen.Browse()
    "live" -> Screen.Live()
    "favourites" -> Screen.Favourites()
    "fixtures" -> Screen.Fixtures(tab = FixturesTab.WEEK, date = date)
    "reminders" -> Screen.Reminders()
    "settings" -> Screen.Settings()
    else -> Screen.Home()
}

@Composable
fun LiveScreen(vm: AppViewModel, screen: Screen.Live) {
    val live = vm.liveGames
    // Sections follow Sport.order(). groupBy keeps each sport's games in liveGames order.
    val bySport = live.groupBy { it.sport }.toList().sortedBy { it.first.order() }
    LazyVerticalGrid(columns = GridCells.Fixed(5), contentPadding = PaddingValues(10.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        liveScreenGrid(live, bySport, vm, screen)
    }
}

@Composable
fun FavouritesScreen(vm: AppViewModel, screen: Screen.Favourites) {
    val favGames = vm.favouriteGames()
    // With no follows the empty message is null, so only the EmptyBox above explains the empty
    // page.
    GameGrid(vm, screen,
        favGames,
        {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                PageTitle("Favourites")
                Text("Games from the teams and competitions you follow. Select one to unfollow it. (Favourite TV channels live under Live TV → Favourites.)", style = Type.small.copy(fontSize = 13.sp))
                if (vm.follows.isEmpty()) {
                    EmptyBox("You're not following anything yet. Open any game and choose Follow.")
                } else {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(vertical = 4.dp)) {
                        // Each follow key is its own lazy key, so a key repeated in follows would
                        // throw.
                        items(vm.follows, key = { it }) { key ->
                            val id = if (key.startsWith("t:")) key.drop(2).lowercase() else key.lowercase()
                            // Keys starting with "t:" are teams and match either side's id after
                            // the prefix is dropped. Other keys match tournamentId. Both are
                            // lowercased, so "t:ARS" looks for "ars". Only PRE or UNKNOWN games
                            // count, sorted by start, so the first one is the next fixture.
                            val candidates = vm.games.filter { (if (key.startsWith("t:")) it.home.id == id || it.away.id == id else it.tournamentId == id) && (it.state == GameState.PRE || it.state == GameState.UNKNOWN) }.sortedBy { it.startTime }
                            val teamVm = teamFor(vm, key)
                            // Title falls back from the team name to a loaded game's tournament
                            // name, then tournament(id), then the bare id.
                            val title = if (teamVm != null) teamVm.name else (vm.games.firstOrNull { it.tournamentId == id }?.tournament ?: tournament(id)?.name ?: id)
                            // Teams always show a star. Tournaments use their sport's emoji, with
                            // a star as the last fallback.
                            val emoji = if (teamVm != null) "★" else (vm.games.firstOrNull { it.tournamentId == id }?.sport ?: tournament(id)?.sport)?.emoji ?: "★"
                            // Focus keeps the card at its normal size and only changes colour and
                            // border. Unfollowing is bound to long press.
                            Card(onClick = {}, scale = CardDefaults.scale(scale = 1f, focusedScale = 1f), colors = CardDefaults.colors(containerColor = Surface, contentColor = TextPrimary, focusedContainerColor = Surface2, focusedContentColor = TextPrimary),
                                border = CardDefaults.border(focusedBorder = Border(BorderStroke(2.dp, Rings.teamAccent(emoji)))), shape = CardDefaults.shape(RoundedCornerShape(11.dp)),
                                onLongClick = { vm.removeFollow(key); vm.status = "Unfollowed" }, modifier = Modifier.width(160.dp)) {
                                Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Rings.TeamBadge(emoji, size = 24.dp, home = true)
                                    Column {
                                        Text(title, maxLines = 1, style = Type.card)
                                        val next = candidates.firstOrNull()
                                        Text(if (next != null) "Next ${formatTime(next.startTime, vm.prefs.use24h)}" else "No games", style = Type.small.copy(fontSize = 11.sp))
                                    }
                                }
                            }
                        }
                    }
                }
                if (vm.follows.isNotEmpty()) SectionHeader("Coming up")
            }
        }, if (vm.follows.isEmpty()) null else "Nothing scheduled for them this week.")
}

private fun LazyGridScope.liveScreenGrid(live: List<Game>, bySport: List<Pair<Sport, List<Game>>>, vm: AppViewModel, screen: Screen.Live) {
    item(span = { GridItemSpan(maxLineSpan) }) { PageTitle("Live sport", "${live.size} on now") }
    // While loading, an empty list shows "Loading…" instead of "nothing live".
    if (live.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { EmptyBox(if (vm.loading) "Loading…" else "Nothing live right now. Check Starting soon on Home.") }
    for ((sport, sGames) in bySport) {
        // The "h-" prefix keeps header keys apart from game ids in the same grid.
        item(key = "h-" + sport.name, span = { GridItemSpan(maxLineSpan) }) { SectionHeader(sport.title, trailing = { Text("${sGames.size} live", style = Type.small) }) }
        // Game ids must be unique across the live list, since they are the grid keys.
        items(
            count = sGames.size,
            key = { i -> sGames[i].id }
        ) { i -> GameCard(sGames[i], active = vm.activeFollow(sGames[i]) != null, onClick = { vm.goGame(sGames[i], screen) }) }
    }
}
