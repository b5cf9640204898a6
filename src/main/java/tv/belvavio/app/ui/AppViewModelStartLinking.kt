package tv.belvavio.app.ui

import kotlinx.coroutines.delay
import tv.belvavio.app.data.Debrid

/**
 * The "Link this device" flow for a [Debrid] service.
 *
 * Requests a device code and polls the service until the code is entered. If requesting a code
 * fails, the error is shown and the request is retried after a pause; if a code runs out without
 * being entered, a new one is requested. Once linked, every other service is disconnected and
 * the debrid state is refreshed.
 */
internal suspend fun AppViewModel.startLinking(svc: Debrid) {
    while (true) {
        val code = try {
            svc.startLink()
        } catch (e: Exception) {
            // Show the error and retry after a pause
            setDebrid(DebridState.Setup(svc, null, "Couldn't reach ${svc.name} (${e.message}). Trying again…"))
            delay(10_000L)
            continue
        }
        setDebrid(DebridState.Setup(svc, code, null))
        // Stop polling shortly before the code expires
        while (System.currentTimeMillis() < code.expiresAt - 5000) {
            // code.interval is in seconds, so an interval of 5 waits 5000 ms. The wait comes
            // before each poll, including the first.
            delay(code.interval * 1000L)
            // A poll that throws counts as not linked, so network errors keep polling until the
            // code nears expiry.
            val linked = try { svc.pollLink(code) } catch (e: Exception) { false }
            if (linked) {
                services.filter { it !== svc }.forEach { it.disconnect() }  // one service at a time
                linkJob = null
                checkDebrid(true)
                return
            }
        }
        // Code expired without being entered; start fresh
    }
}
