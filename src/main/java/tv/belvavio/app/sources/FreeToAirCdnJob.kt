/*
 * Fetches the CdnLive channel catalogue, turning any thrown failure into an empty list.
 */
package tv.belvavio.app.sources

suspend fun freeToAirCdnJob(): List<FtaChannel> = runCatching { CdnLive.catalogue() }.getOrElse { emptyList() }
