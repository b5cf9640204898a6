package tv.belvavio.app.ui

import tv.belvavio.app.data.Cinemeta
import tv.belvavio.app.data.WatchProgress

/** Looks up the episode after the watched one, paired with the title id; null if the lookup fails. */
internal class EpisodeLookup(
    private val watching: WatchProgress.Watching,
    private val model: AppViewModel,
) {
    suspend fun run(): Pair<String, Cinemeta.Episode?>? {
        val title = watching.title
        val id = title.id
        // The !! throws when no episode is recorded; runCatching turns that, like a failed lookup,
        // into null.
        return runCatching { model.nextEpisode(title, watching.episode!!) }
            .map { id to it }
            .getOrNull()
    }
}
