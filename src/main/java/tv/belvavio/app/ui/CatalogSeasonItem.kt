package tv.belvavio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Season button in the title screen's season row. `index` points into `items`;
// season 0 is shown as "Specials".
@Composable
internal fun LazyItemScope.CatalogSeasonItem(
    items: List<Int>,
    screen: Screen.Title,
    index: Int,
) {
    // index must lie within items, or this throws IndexOutOfBoundsException.
    val season = items[index]
    val seasonLabel = if (season == 0) "Specials" else "Season $season"
    val seasonSelected = screen.season == season
    // The key includes the season number, so each season button keeps its own focus entry.
    val seasonFocus = Modifier.focusMemory(screen, "season-$season", seasonSelected)
    GsButton(
        seasonLabel,
        remember(screen, season) { SeasonPick(screen, season) },
        seasonFocus,
        primary = seasonSelected,
    )
}
