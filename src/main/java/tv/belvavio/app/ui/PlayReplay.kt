/*
 * Launches one replay from its page: run walks the server list, showing a status message per
 * attempt while page.busy is set. Parts come from a torrent lookup first, then a prefetched
 * deferred taken out of page.early, then a direct fetch. The first server that yields parts has
 * its saved resume point looked up, and the model moves to a VodPlayer screen.
 */
package tv.belvavio.app.ui

import android.util.Log

import java.util.concurrent.CancellationException

import tv.belvavio.app.data.Replays
import tv.belvavio.app.data.Unlinked

// Plays a replay: tries the servers in order until one yields parts, then opens the player.
// A server that fails is logged and marked as failed on the page.
internal class PlayReplay(
    private val page: Screen.ReplayPage,
    private val servers: List<Replays.Server>,
    private val model: AppViewModel,
    private val videoIndex: Int,
    private val fromStart: Boolean,
    private val video: Replays.Video,
) {
    suspend fun run() {
        page.busy = true
        var tried = 0
        for (sv in servers) {
            val source = if (sv.torrent != null) "${sv.label} on ${model.service.name}" else sv.label
            // The first attempt gets a plain status message; each later one says the previous
            // server failed.
            page.message = if (tried == 0) "Getting it ready ($source)…" else "That one didn't work, trying $source…"
            tried++
            try {
                // A prefetch that failed falls back to fetching the parts directly.
                val parts = sv.torrent?.let { model.torrentParts(it) }
                    ?: page.early.remove(sv.key)?.let { runCatching { it.await() }.getOrNull() }
                    ?: Replays.parts(sv, page.replay.url)
                // If the user left this page while parts were loading, the run ends quietly
                // without opening the player.
                if (model.screen !== page) { page.busy = false; page.message = null; return }
                val progressKey = model.replayKey(page.replay, videoIndex, sv)
                val saved = if (fromStart) null else model.replayResume(progressKey)
                // A saved point whose part index is past the end is dropped; e.g. saved (3, 1200)
                // with 2 parts starts at part 0, position 0.
                val (resumePart, resumePos) = saved?.takeIf { it.first < parts.size } ?: (0 to 0L)
                page.busy = false
                page.message = null
                val sub = listOf(video.name, page.replay.detail).filter { it.isNotEmpty() }.joinToString(" · ")
                val label = sv.torrent?.let { "${it.quality} ${it.from}".trim() }
                    ?: sv.host?.title ?: "Server ${video.servers.indexOf(sv) + 1}"
                model.go(
                    Screen.VodPlayer(
                        page.replay.name, sub, label, parts, progressKey, resumePos, resumePart,
                    )
                )
                return
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine stops the loop instead of counting as
                // a server failure.
                throw e
            } catch (e: Unlinked) {
                // The service isn't linked any more; stop instead of trying the remaining servers.
                page.busy = false
                page.message = "${model.service.name} isn't linked on this device any more. Set it up again in Movies & TV Shows."
                return
            } catch (e: Exception) {
                Log.w("BelvaVio", "replay server ${sv.label} failed: ${e.message}")
                page.failed[sv.key] = true
            }
        }
        page.busy = false
        page.message = if (servers.size == 1) "That server isn't working. Try another one."
            else "None of the servers are working for this one right now. Try again later."
    }
}
