package tv.belvavio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.ZoneId
import tv.belvavio.app.model.Game

/**
 * Sport page: header with back button and weekly count, the day selector row,
 * then the selected day's games grouped under their headings, or an empty message.
 */
@Composable
fun SportScreen(model: AppViewModel, page: Screen.SportPage) {
    val sport = page.sport
    val ui by model.ui.collectAsState()
    val games = gamesFor(ui, page)
    val d = ui.date
    val instant = ui.clock
    val zone = ZoneId.systemDefault()

    val weekGames: List<Game> =
        if (instant == null || sport.comingSoon) emptyList()
        else {
            ui.games[sport] ?: emptyList()
        }
    // Distinct local dates of the week's games in the system zone, sorted ascending; empty when
    // the clock is unknown or the sport is coming soon, leaving the pill row blank.
    val days: List<LocalDate> = if (instant == null || sport.comingSoon) emptyList() else
            weekGames.map { it.startTime.atZone(zone).toLocalDate() }.toSet().sorted()

    // groupBy keeps headings in first-appearance order, so sections follow the order of the games
    // list, and each label occurs once, which keeps the "h-" item keys unique.
    val gamesByDay: Map<String, List<Game>> = games.groupBy { TimeFmt.dayHeading(it.startTime, zone) }

    // Adaptive columns fit as many 420dp columns as the width allows, at least one; 1000dp gives
    // two.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 420.dp),
        contentPadding = PaddingValues(horizontal = GsDimens.margin, vertical = GsDimens.cardGap),
        verticalArrangement = Arrangement.spacedBy(GsDimens.cardGap),
        horizontalArrangement = Arrangement.spacedBy(GsDimens.cardGap),
    ) {
    item(span = { GridItemSpan(maxLineSpan) }) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            GsButton("Back", { model.back() }, Modifier.focusMemory(page, "back"), icon = GsIcons.back)
            Text(sport.title, style = Type.h1, modifier = Modifier.weight(1f))
            if (weekGames.isNotEmpty()) Text("${weekGames.size} games this week", style = Type.small.copy(fontSize = 13.sp))
        }
    }

    if (!sport.comingSoon) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 2.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys are unique because days was built from a set.
                items(days, key = { it.toString() }) { day ->
                    SportDayPill(
                        day = day,
                        now = instant,
                        selected = day == d,
                        weekGames = weekGames,
                        dayGames = games,
                        modifier = Modifier.focusMemory(page, "day-$day"),
                    )
                }
            }
        }
    }

    if (sport.comingSoon) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            EmptyBox("${sport.title} is coming soon.")
        }
    } else if (games.isEmpty()) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            EmptyBox(
                if (weekGames.isEmpty()) "No ${sport.title} games scheduled this week."
                else "Nothing on ${TimeFmt.day(d, instant!!).lowercase()}. Try another day.",
            )
        }
    }

    gamesByDay.forEach { (label, dayGames) ->
        item(key = "h-$label", span = { GridItemSpan(maxLineSpan) }) {
            Text(
                label.uppercase(),
                modifier = Modifier.padding(top = 10.dp),
                style = Type.h2.copy(color = GS.soft, fontSize = 13.sp),
            )
        }
        // Game ids must be unique across all sections, because lazy grid keys must be unique
        // within the whole grid.
        items(dayGames, key = { it.id }) { g ->
            ScoreCard(
                game = g,
                clock = instant,
                modifier = Modifier.focusMemory(page, g.id),
                onClick = { model.openGame(g, games) },
            )
        }
    }
    }
}
