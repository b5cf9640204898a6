package tv.belvavio.app.sources

import java.time.Instant

/** Fetch the AU guide (falling back to a mirror), match our picks, and map them to FtaChannel records. */
suspend fun freeToAirFreeChannels(): List<FtaChannel> {
    // If the primary download fails the mirror is tried; if both fail, no channels are returned.
    val json = runCatching { FreeToAir.download("https://epg.example/au/Sydney/tv.json.gz") }
        .recoverCatching { FreeToAir.download("https://epg-mirror.example/master/au/Sydney/tv.json.gz") }
        .getOrNull() ?: return emptyList()
    return FreeToAir.PICKS.mapNotNull { pick ->
        val obj = json.optJSONObject(pick.slug) ?: return@mapNotNull null
        // Picks without a stream URL are dropped, since an empty string counts as missing.
        val master = obj.optString("mjh_master").ifEmpty { null } ?: return@mapNotNull null
        val progs = obj.optJSONArray("programs")
        val programmes = progs?.let { a ->
            (0 until a.length()).mapNotNull { i ->
                val e = a.optJSONArray(i) ?: return@mapNotNull null
                Programme(start = Instant.ofEpochSecond(e.optLong(0)), title = e.optString(1))
            }.sortedBy { it.start }
        } ?: emptyList()
        // A pick's own name takes precedence over the guide's.
        FtaChannel(
            id = pick.slug, number = pick.number, name = pick.name ?: obj.optString("name"),
            country = "AU", categories = pick.categories,
            logoUrl = obj.optString("logo").ifEmpty { null },
            streamUrl = master, programmes = programmes,
        )
    }
}
