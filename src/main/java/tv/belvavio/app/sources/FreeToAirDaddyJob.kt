/*
 * Fetches the DaddyLive channel catalogue; any thrown failure yields an empty list instead.
 */
package tv.belvavio.app.sources

suspend fun freeToAirDaddyJob(): List<FtaChannel> = runCatching { DaddyLive.catalogue() }.getOrElse { emptyList() }
