package tv.belvavio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SourcesScreen(vm: AppViewModel, screen: Screen.Sources) {
    LaunchedEffect(Unit) { vm.findVersions(screen) }
    DisposableEffect(Unit) {
        onDispose {
            screen.choicePending = false
            vm.tvmaze.cancel("versions")
            // Skipped when the player is now on top, so a mirror prepared for that screen isn't
            // consumed on the way there.
            if (vm.nav.top() !is Screen.Player) vm.consumePreparedMirror(screen.id)
        }
    }
    val pad = moviesPad()
    val title = screen.title
    val episode = screen.episode
    val versions = screen.versions ?: emptyList()
    val list = screen.list("main")
    LazyColumn(
        Modifier.fillMaxSize(), state = list,
        contentPadding = PaddingValues(pad, 18.dp, pad, 28.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Null versions means the lookup is still running or failed; an empty list means it
        // finished with nothing. Row keys prefix the index so repeated hashes or names stay
        // unique.
        when {
            screen.versions == null -> item { StatusBox(if (screen.versionsError) "Couldn't load versions" else "Finding versions…") }
            versions.isEmpty() -> item { StatusBox("No versions found") }
            else -> itemsIndexed(versions, key = { i, v -> "$i:${v.videoHash.ifEmpty { v.name }}" }) { _, v ->
                VersionRow(v, vm.progress, vm.settings.language) {
                    // Clears the preselection once the user picks a version.
                    screen.defaultSelectedId = null
                    vm.openVersion(title, episode, v)
                }
            }
        }
    }
}
