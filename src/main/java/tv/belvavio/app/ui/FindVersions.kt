/*
 * Fetches Torrentio versions for a Sources screen, drops those the debrid service refuses, and
 * asks it which hashes are ready. A failed readiness check is tolerated: ordering and READY
 * marking are skipped, not the lookup. Up to 20 results are written into the screen's state with
 * busy and message, and auto-play runs once per screen, trying up to three ready versions.
 */
package tv.belvavio.app.ui

import tv.belvavio.app.data.Debrid
import tv.belvavio.app.data.Torrentio

/** Looks up Torrentio's versions for [sources], puts the ones ready on [debrid] first, and starts playing if asked to. */
internal suspend fun findVersions(sources: Screen.Sources, debrid: Debrid, model: AppViewModel) {
    try {
        val fetched = Torrentio.versions(
            sources.title.id,
            sources.episode?.season,
            sources.episode?.number,
            sources.title.name,
        )
        val usable = fetched.filterNot(debrid::refuses)
        // Null means readiness is unknown, so every version is then treated as playable.
        val ready = try {
            debrid.readyHashes(usable.map(Torrentio.Version::hash))
        } catch (_: Exception) {
            null
        }
        // sortedWith is stable, so each group keeps Torrentio's order.
        val sorted = if (ready != null) usable.sortedWith(ReadyFirstComparator(ready)) else usable
        // The preferred version, if it is ready, leads the list.
        val picked = sorted.find { it.hash == sources.prefer && (ready == null || it.hash in ready) }
        // The identity check removes only the picked element before it is put in front.
        val versions = listOfNotNull(picked).plus(sorted.filterNot { it === picked }).take(20)
        if (ready != null) {
            for (version in versions) if (version.hash in ready) sources.status[version.hash] = VersionStatus.READY
        }
        sources.versions = versions
        sources.busy = false
        sources.message = when {
            versions.isEmpty() -> "No versions found for this yet. New episodes usually turn up within a day of airing."
            ready != null && versions.none { it.hash in ready } ->
                "None of these are ready on ${debrid.name} yet. Check back later."
            else -> null
        }
        if (sources.autoPlay && !sources.autoDone && versions.isNotEmpty()) {
            sources.autoDone = true
            val cached = if (ready != null) versions.filter { it.hash in ready } else versions
            if (cached.isNotEmpty()) model.tryVersions(sources, cached.take(3), debrid)
        }
    } catch (e: Exception) {
        // Clearing busy here too keeps a failed lookup from leaving the screen waiting.
        sources.busy = false
        sources.message = "Couldn't look for versions (${e.message})."
    }
}
