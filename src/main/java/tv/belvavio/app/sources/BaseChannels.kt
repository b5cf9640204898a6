package tv.belvavio.app.sources

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/** Base channel list: sorted free-to-air channels, then pay TV, then Pluto, then the Plex and
 *  Samsung movie channels. The result is cached and reused while younger than [maxAgeMs], unless the
 *  cached list was built without Samsung data that is ready now. */
internal suspend fun CoroutineScope.baseChannels(maxAgeMs: Long): List<FtaChannel> {
    FreeToAir.cache?.let { (t, list) ->
        if (System.currentTimeMillis() - t < maxAgeMs && !(FreeToAir.missingSamsung && SamsungTv.ready())) return list
    }
    // The sources are independent, so fetch them concurrently.
    val daddy = async(Dispatchers.IO) { freeToAirDaddyJob() }; val cdn = async(Dispatchers.IO) { freeToAirCdnJob() }
    val plex = async(Dispatchers.IO) { freeToAirPlexJob() }
    val pluto = async(Dispatchers.IO) { runCatching { FastChannels.pluto() }.getOrDefault(emptyList()) }
    val ftaList = withContext(Dispatchers.IO) { freeToAirFreeChannels() }
    // Keep only the first channel per guide key; channels without a key are always kept.
    val seen = HashSet<String>()
    // A null result means Samsung data isn't available yet; it is recorded below so a later call
    // rebuilds the cache once SamsungTv is ready.
    val movies = SamsungTv.moviesNow()
    // Plex channels come before Samsung movies, so Plex wins when both share a guide key.
    val movieChannels = (plex.await() + (movies ?: emptyList()))
        .filter { c -> ChannelGuide.keys(c.name).firstOrNull()?.let(seen::add) ?: true }
    val ftaBase = (ftaList.sortedWith(FreeToAirChannelNumberComparator()) + FreeToAir.payTv(daddy.await(), cdn.await()) + pluto.await() + movieChannels)
    FreeToAir.missingSamsung = movies == null; FreeToAir.cache = System.currentTimeMillis() to ftaBase; return ftaBase
}
