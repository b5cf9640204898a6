package tv.belvavio.app.sources

/** Fetch the AU guide (falling back to a mirror), match our picks, and map them to FtaChannel records. */
suspend fun freeToAirFreeChannels(): List<FtaChannel> {
    // If the primary download fails the mirror is tried; if both fail, no channels are returned.
    val json = runCatching { FreeToAir.download("https://epg.example/au/Sydney/tv.json.gz") }
        .recoverCatching { FreeToAir.download("https://epg-mirror.example/master/au/Sydney/tv.json.gz") }
        .getOrNull() ?: return emptyList()
    return FreeToAir.PICKS.mapNotNull { pick -> json.optJSONObject(pick.slug)?.let { FtaChannel.fromPick(pick, it) } }
}
