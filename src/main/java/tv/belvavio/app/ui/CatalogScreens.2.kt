package tv.belvavio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.Instant
import tv.belvavio.app.data.Cinemeta
import tv.belvavio.app.data.DebridAccount
import tv.belvavio.app.data.WatchProgress

/**
 * Movies home list content: title bar, subscription expiry banner, continue watching carousel,
 * row loading error and the catalog rows.
 */
private fun LazyListScope.moviesHomeContent(
    account: DebridAccount,
    watching: List<WatchProgress.Watching>,
    model: AppViewModel,
    screen: Screen.Movies,
    progress: Map<*, *>,
    focusState: MutableState<*>,
    selectionState: MutableState<*>,
    rows: Map<Cinemeta.Row, List<*>>
) {
    item("title") {
        Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Movies & TV Shows", Modifier.weight(1f), style = Type.h1)
            GsButton("Search", { model.go(Screen.MovieSearch()) }, Modifier.focusMemory(screen, "search"), GsIcons.search)
        }
    }
    // Warn once the subscription has three days or less left.
    val daysLeft = account.daysLeft()
    if (daysLeft != null && daysLeft <= 3L) {
        item("expiry") {
            val name = model.service.name
            val expiration = account.expiration
            // A missing expiration, or one already past, gives 0 or fewer hours and falls through
            // to "less than 2 hours".
            val hours = if (expiration != null) Duration.between(Instant.now(), expiration).toHours() else 0L
            // Rounds hours to the nearest day, e.g. 60 hours gives (60 + 12) / 24 = 3 days. The
            // 36-hour floor makes the smallest day count 2, so "1 days" never shows.
            val left = if (hours >= 36L) "${(hours + 12L) / 24L} days"
                else if (hours >= 2L) "$hours hours"
                else "less than 2 hours"
            Banner(
                "Your $name subscription ends in $left.",
                "Renew at ${model.service.signUpSite} to keep watching.",
                Modifier.padding(top = 10.dp)
            )
        }
    }
    if (watching.isNotEmpty()) {
        item("cw-h") { SectionHeader("Continue Watching") }
        item("cw") {
            // When watchingVersion changes, the row and its remembered state are rebuilt. Scroll
            // position survives because it lives in screen.list.
            key(model.watchingVersion) {
                LazyRow(
                    state = screen.list("cw"),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Lazy list keys must be unique, so each title id may appear only once in
                    // watching.
                    items(watching, key = { it.title.id }) { entry ->
                        WatchingCard(entry, progress, model, screen, watching, focusState, selectionState)
                    }
                }
            }
        }
    }
    val error = model.movieRowsError
    if (error != null) {
        item("error") {
            Column(Modifier.padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                EmptyBox(error)
                GsButton("Try again", { model.loadMovieRows() }, Modifier.focusMemory(screen, "retry", true), GsIcons.refresh)
            }
        }
    }
    // Picks the first row in ROWS order that has items. Loading (null) and empty rows are skipped.
    val firstRow = Cinemeta.ROWS.firstOrNull { !rows[it].isNullOrEmpty() }
    for (row in Cinemeta.ROWS) {
        val rowItems = rows[row]
        // Rows still loading (null) keep their place; only rows that came back empty are hidden.
        if (rowItems != null && rowItems.isEmpty()) continue
        // Item keys come from the row label, so labels in Cinemeta.ROWS must be distinct.
        item("h-" + row.label) { SectionHeader(row.label) }
        item("r-" + row.label) { MoviesHomeRow(rowItems, model, screen, row, firstRow, watching) }
    }
}
