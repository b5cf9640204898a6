/*
 * Renders two catalog pieces in Compose: one row describing a Torrentio version with an optional
 * status tag, and a movie search screen. The search screen asks the view model to search whenever
 * the screen's query or attempt changes. It then lays the results out in an adaptive poster grid
 * whose items come from movieSearchItems.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.belvavio.app.data.Torrentio

@Composable
fun VersionRow(version: Torrentio.Version, status: VersionStatus?, highlighted: Boolean) {
    Row(
        Modifier
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The fixed 118.dp width keeps labels aligned in a column across rows, and a label that is
        // too long is clipped to one line without an ellipsis.
        Text(
            version.label,
            Modifier
                .width(118.dp)
                .background(GS.picked, RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            maxLines = 1,
            style = Type.small.copy(color = GS.blue, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        )
        // The weight gives this column whatever width is left between the label and the status
        // tag, so a long release name is ellipsized rather than pushing the tag off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                version.release,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Type.body.copy(fontSize = 14.sp)
            )
            // listOfNotNull drops a null size or site, while the seeder count is always shown;
            // with both null the line is just "N sharing".
            Text(
                listOfNotNull(version.sizeLabel, "${version.seeders} sharing", version.site).joinToString(" · "),
                maxLines = 1,
                style = Type.small
            )
        }
        // With a null status no tag is drawn at all.
        status?.let {
            Text(
                it.label,
                style = Type.small.copy(
                    color = when (it) {
                        // READY is drawn in blue, CHECKING in soft, and any other status in muted.
                        VersionStatus.READY -> GS.blue
                        VersionStatus.CHECKING -> GS.soft
                        else -> GS.muted
                    },
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 13.sp
                )
            )
        }
    }
}

@Composable
fun MovieSearchScreen(vm: AppViewModel, screen: Screen.MovieSearch) {
    // The search restarts only when the query or attempt key changes, so bumping attempt reruns
    // the same query, and leaving the screen cancels a search still in flight.
    LaunchedEffect(screen.query, screen.attempt) { vm.searchTitles(screen) }
    val pad = moviesPad()
    val results = screen.results
    val state = screen.grid("grid")
    LazyVerticalGrid(
        columns = GridCells.Adaptive(posterWidth()),
        Modifier
            .fillMaxSize(),
        state = state,
        contentPadding = PaddingValues(start = pad, end = pad, top = 18.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) { movieSearchItems(screen, results, vm) }
}
