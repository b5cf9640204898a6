/*
 * Builds the Pluto boot URL, reads the boot reply into a Session and joins that Session into
 * stream URLs. A caller requests bootUrl(), passes the response body to parseBoot, and then calls
 * playUrl for each channel path.
 */
package tv.belvavio.app.data

import java.util.UUID

import org.json.JSONObject

/** Boot parsing for Pluto's stitcher session. */
object PlutoApi {
    class Session(val token: String, val stitcher: String, val params: String, val country: String)

    private const val BOOT =
        "https://boot.pluto.tv/v4/start?appName=web&appVersion=7&deviceType=web&deviceMake=chrome" +
        "&deviceModel=chrome&deviceVersion=120&clientModelNumber=1.0&serverSideAds=false"
    const val CHANNELS =
        "https://service-channels.clusters.pluto.tv/v2/guide/channels?offset=0&limit=1000&sort=number%3Aasc"

    fun bootUrl(): String {
        // One fresh UUID serves as both deviceId and clientId, so every call yields a new
        // identity.
        val id = UUID.randomUUID().toString()
        return "$BOOT&deviceId=$id&clientId=$id"
    }

    fun parseBoot(json: String): Session? {
        val root = JSONObject(json)
        // Without a session token or a stitcher server the boot is unusable, so null is returned.
        val token = root.optString("sessionToken").ifEmpty { return null }
        val stitcher = root.optJSONObject("servers")?.optString("stitcher")?.ifEmpty { null } ?: return null
        val params = root.optString("stitcherParams")
        val region = root.optJSONObject("session")?.optString("activeRegion")?.uppercase().orEmpty()
        // country is the first two letters of the upper-cased active region, or empty when there
        // is none.
        return Session(token, stitcher.trimEnd(*charArrayOf()), params, if (region.isEmpty()) "" else region.take(2))
    }

    /**
     * Pieces are joined with no separator added between params and token.
     */
    fun playUrl(s: Session, path: String): String = "${s.stitcher}$path?${s.params}${s.token}"
}
