package tv.belvavio.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import java.util.Locale
import tv.belvavio.app.data.DebridAccount
import tv.belvavio.app.data.WatchProgress

private val airDate: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

// Poster width, narrower on compact screens.
@Composable
internal fun posterWidth(): Dp = if (LocalCompact.current) 108.dp else 124.dp

@Composable
private fun moviesPad(): Dp = if (LocalCompact.current) 16.dp else 28.dp

/**
 * Movies home: a continue-watching shelf when something is in progress,
 * then the catalogue rows.
 */
@Composable
fun MoviesHome(vm: AppViewModel, screen: Screen.Movies, account: DebridAccount) {
    // Keyed on Unit, so the rows load once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadMovieRows() }
    val pad = moviesPad()
    val rows = vm.movieRows
    val nextAired = vm.nextAired
    // vm.progress is not read as state here, so the shelf recomputes only when watchingVersion or
    // nextAired changes.
    val watching = remember(vm.watchingVersion, nextAired) {
        // Titles with a known next air date come first; otherwise the original order is kept.
        vm.progress.watching().sortedBy { if (nextAired[it.title.id] != null) 0 else 1 }
    }
    // Re-check for new episodes whenever the set of titles on the shelf changes.
    val checkOn = watching.map { it.title.id }
    // A list key is order-sensitive, so a reorder restarts the check as well as an added or
    // removed title.
    LaunchedEffect(checkOn) { vm.checkNewEpisodes(watching) }
    // The title awaiting confirmation of its removal from the shelf.
    var removing by remember { mutableStateOf<WatchProgress.Watching?>(null) }
    var expanded by remember { mutableStateOf(false) }
    // If the title is the only tile, focusKey becomes null. If it is no longer on the shelf, at is
    // -1 and focus falls to the first tile.
    removing?.let { gone ->
        ConfirmDialog(
            message = "Remove ${gone.title.name} from Continue watching?",
            hint = "Where you were up to is kept. Playing it again puts it back.",
            confirm = "Remove",
            onConfirm = {
                // Move focus to the neighbouring tile before the removed one disappears.
                val at = watching.indexOf(gone)
                val friend = watching.getOrNull(at + 1) ?: watching.getOrNull(at - 1)
                screen.focusKey = friend?.let { "cw:${it.title.id}" }
                vm.forgetWatching(gone.title.id)
                removing = null
            },
            onDismiss = { removing = null }
        )
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = screen.list("main"),
        contentPadding = PaddingValues(start = pad, top = 18.dp, end = pad, bottom = 28.dp)
    ) {
        if (watching.isNotEmpty()) {
            item { SectionTitle("Continue watching") }
            item {
                val long = TvRow.rememberPanel()
                // The "cw:" key format must match the focusKey built in onConfirm, or focus will
                // not find the neighbouring tile.
                CatalogRow(long, items = watching, key = { "cw:${it.title.id}" }) { watched ->
                    Poster(
                        watched.title,
                        onClick = { vm.resume(watched) },
                        onNudge = stepOut(long),
                        onForget = { removing = watched },
                        seen = seenOf(watched, nextAired[watched.title.id]),
                        ratio = 2f / 3f, width = posterWidth()
                    )
                }
            }
        }
        // Headings serve as item keys, so they must be unique across rows. LazyColumn rejects
        // duplicate keys.
        items(rows.keys.toList(), key = { it.heading }) { row ->
            CatalogRow(row = row, onOpen = { vm.openList(row.heading, row.collection, account) })
        }
    }
}
