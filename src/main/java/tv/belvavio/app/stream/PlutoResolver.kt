/*
 * Builds a playable stream for a path: it fetches and parses a boot response, derives the play URL
 * from it, and pairs that URL with fixed browser-style request headers.
 */
package tv.belvavio.app.stream

import java.io.IOException
import tv.belvavio.app.data.PlutoApi
import tv.belvavio.app.net.Http

/** Resolves a Pluto TV play URL from a fresh boot session. */
object PlutoResolver {
    fun resolve(path: String): Resolved {
        // A new boot response is fetched on every call. A null parse result becomes an
        // IOException.
        val boot = PlutoApi.parseBoot(Http.textBlocking(PlutoApi.bootUrl()))
            ?: throw IOException("Pluto unavailable")
        return Resolved(
            PlutoApi.playUrl(boot, path),
            mapOf(
                "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
                "Accept" to "*/*"
            )
        )
    }
}
