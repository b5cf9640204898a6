package tv.belvavio.app.ui

import android.util.Log
import kotlinx.coroutines.CancellationException
import tv.belvavio.app.data.Debrid
import tv.belvavio.app.data.Torrentio
import tv.belvavio.app.data.Unlinked

/**
 * Walks the ranked versions top-down until one is ready, and plays it.
 *
 * A version already known ready plays at once. Otherwise the service is asked for a stream; if
 * the service reports it is no longer linked, the walk stops and the app returns to Movies.
 */
internal suspend fun AppViewModel.tryVersions(s: Screen.Sources, list: List<Torrentio.Version>, svc: Debrid) {
    s.busy = true
    var attempt = 0
    for (v in list) {
        val known = s.ready[v.hash]
        if (known != null) {
            play(s, v, known)
            s.busy = false
            s.message = null
            return
        }
        // Read this before it is overwritten with CHECKING, because the outcome depends on whether
        // this version was ready earlier.
        val wasReady = s.status[v.hash] == VersionStatus.READY
        s.status[v.hash] = VersionStatus.CHECKING
        s.message = if (attempt == 0) "Getting ${v.label} ready on ${svc.name}…"
                    else "That one didn't work, trying another version…"
        // Unlinked ends the whole walk and cancellation is passed on. Any other error is logged and
        // treated like a version that isn't ready, so the walk moves on.
        val r = try { svc.stream(v, s.episode?.season, s.episode?.number) }
                catch (u: Unlinked) { s.busy = false; root(Screen.Movies()); return }
                catch (e: CancellationException) { throw e }
                catch (e: Exception) { Log.w("BelvaVio", "${svc.name} stream failed: ${e.message}"); null }
        if (r != null) {
            // Caching by hash lets a later attempt on this version play at once without asking the
            // service again.
            s.ready[v.hash] = r
            s.status[v.hash] = VersionStatus.READY
            s.busy = false
            s.message = null
            play(s, v, r)
            return
        }
        // A version that was ready before and fails now is marked failed; others are just not ready.
        s.status[v.hash] = if (wasReady) VersionStatus.FAILED else VersionStatus.NOT_READY
        attempt++
    }
    s.busy = false
    s.message = if (list.size == 1) "That version isn't ready on ${svc.name}. Pick another one."
                else "None of the top versions are ready on ${svc.name} right now. Pick another from the list."
}
