package tv.belvavio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.belvavio.app.data.Cinemeta
import tv.belvavio.app.data.Torrentio

/**
 * The sources screen body: a heading for the title, an optional status message,
 * a list heading and one row per version, keyed by its hash.
 */
private fun sourcesScreenItems(
    sources: Screen.Sources, list: List<Torrentio.Version>,
    title: Cinemeta.Title, episode: Cinemeta.Episode?,
    model: AppViewModel, lazyColumn: LazyListScope,
) {
    lazyColumn.item(key = "head") {
        Column(
            modifier = Modifier.padding(bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Kept to one line, so long names are cut with an ellipsis.
            Text(title.name, overflow = TextOverflow.Ellipsis, maxLines = 1, style = Type.h1)
            if (episode != null) {
                Text(
                    "Season " + episode.season + ", episode " + episode.number + " \u00b7 " + episode.name,
                    style = Type.body.copy(color = GS.soft),
                )
            }
            // A start of zero or below means playback starts from the beginning, so no resume line
            // is shown.
            if (sources.startMs > 0L) {
                Text(
                    "Carries on from " + clock(sources.startMs),
                    style = Type.small.copy(fontSize = 13.sp),
                )
            }
        }
    }
    sources.message?.let { message ->
        lazyColumn.item(key = "msg") {
            Row(
                modifier = Modifier.padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner shows only when a message is also present. Being busy with a null
                // message draws nothing here.
                if (sources.busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = GS.blue,
                        strokeWidth = 3.dp,
                    )
                }
                Text(message, style = Type.body.copy(color = GS.soft))
            }
        }
    }
    // With an empty list the heading is skipped, leaving only the title and any message.
    if (list.isNotEmpty()) lazyColumn.item(key = "h") { sourcesListHeadingRow() }
    // Keys must be unique within the list, so two versions with the same hash would make Compose
    // throw. A hash equal to "head", "msg" or "h" would clash the same way.
    lazyColumn.items(list, key = { v -> v.hash }) { version ->
        sourcesVersionItem(list, version, sources, model)
    }
}

/** One source in the list — a card you can click to choose it. */
@Composable
private fun VersionRow(
    version: Torrentio.Version,
    status: VersionStatus?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    FocusCard(onClick, modifier.fillMaxWidth()) { focused ->
        VersionRowContent(version, status, focused)
    }
}
