package tv.belvavio.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import tv.belvavio.app.data.WatchProgress

/** Looks up each caught-up show in parallel and adds what turns up to [AppViewModel.nextAired]. */
internal suspend fun CoroutineScope.checkNewEpisodes(
    caughtUp: List<WatchProgress.Watching>,
    model: AppViewModel,
) {
    // Every lookup starts before any is awaited, so they run at once; shows with nothing new drop
    // out.
    val found = caughtUp.map { watching ->
        async { EpisodeLookup(watching, model).run() }
    }.mapNotNull { it.await() }
    model.nextAired = model.nextAired + found
}
