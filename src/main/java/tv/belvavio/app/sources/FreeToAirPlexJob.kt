/*
 * Fetches Plex channels, returning an empty list whenever the call throws.
 */
package tv.belvavio.app.sources

suspend fun freeToAirPlexJob(): List<FtaChannel> = runCatching { Plex.channels() }.getOrElse { emptyList() }
