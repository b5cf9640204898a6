package tv.belvavio.app.ui

import androidx.lifecycle.viewModelScope

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

import tv.belvavio.app.data.Repository
import tv.belvavio.app.model.Game
import tv.belvavio.app.net.Http
import tv.belvavio.app.stream.Memory

/**
 * Probes live games that have no known-good stream yet, in pick order and a few at a time. A game
 * whose probe came up empty is skipped for ten minutes. Once all probes are done, channel warming
 * is started unless it is already running.
 */
internal class LinkChecker(private val all: List<Game>, private val model: AppViewModel) {
    suspend fun run(scope: CoroutineScope) {
        val now = Instant.now()
        // A game never marked empty falls back to time 0, so it always passes the 600_000 ms (ten
        // minute) wait.
        val candidates = all
            .filter { it.isLive(now) && it.id !in model.hasLinks &&
                System.currentTimeMillis() - (model.emptyAt[it.id] ?: 0L) > 600_000 }
            .sortedBy { model.pickedRank(it.sport) }
        // Only two probes run at once when memory is low, otherwise four.
        val gate = Semaphore(if (Memory.low) 2 else 4)
        val jobs = candidates.map { game ->
            scope.async {
                // Every job is created up front; the gate holds each back until a slot frees.
                gate.acquire()
                try {
                    // A failed probe counts as having links.
                    val ok = runCatching { Repository.playable(Repository.links(game)).isNotEmpty() }
                        .getOrDefault(true)
                    if (ok) model.hasLinks.add(game.id)
                    else model.emptyAt[game.id] = System.currentTimeMillis()
                    // noLinks is replaced with a new set on Main rather than changed in place.
                    withContext(Dispatchers.Main) {
                        model.noLinks = if (ok) model.noLinks - game.id else model.noLinks + game.id
                    }
                } finally { gate.release() }
            }
        }
        jobs.forEach { it.await() }
        if (model.warming?.isActive != true) {
            model.warming = model.viewModelScope.launch(Http.background) { model.warmChannels(all) }
        }
    }
}
