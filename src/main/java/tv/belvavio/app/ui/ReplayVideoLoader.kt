package tv.belvavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import tv.belvavio.app.data.Replays

/**
 * Loads everything a replay's page needs - the videos and their servers, which torrent
 * hashes are already ready in the Debrid service, and the parts of the first server
 * resolved in the background. A load that fails, or a video list that comes back empty,
 * leaves a message to show.
 */
internal class ReplayVideoLoader(private val page: Screen.ReplayPage, private val model: AppViewModel) {
    suspend fun load() {
        try {
            page.videos = Replays.videos(page.replay)
            // An empty list is not thrown as an error, so the steps below still run.
            if (page.videos!!.isEmpty()) page.error = "There's no video on this one yet. It's usually up within a day of the game."
            // Which torrent hashes, if any, are ready in the debrid service
            val hashes = page.videos!!.flatMap { v -> v.servers.mapNotNull { it.torrent?.hash } }
            // A failed lookup leaves ready as null rather than failing the page. The lookup is
            // skipped when there are no hashes or no linked service.
            if (hashes.isNotEmpty() && model.service.linked) page.ready = runCatching { model.service.readyHashes(hashes) }.getOrNull()
            // Resolve the first server in order ahead of selection, unless it is a torrent
            model.replayOrder(page, 0, false).firstOrNull()?.let { chosen ->
                if (chosen.torrent == null) page.early[chosen.key] = model.viewModelScope.async { Replays.parts(chosen, page.replay.url) }
            }
        } catch (e: Exception) {
            page.error = "Couldn't load this replay (${e.message})."
        }
    }
}
