/*
 * Stand-in for the TorBox API (not part of the app), api.torbox.app/v1/api/...: device-code linking,
 * the account, the cached check, adding a cached torrent and its download link. State sits in system
 * properties so tests in any Robolectric class loader see the same service:
 *   stubs.torbox.approve  "1": the device code has been entered on the phone (token polls succeed)
 *   stubs.torbox.plan     the account's plan (default 1; 0 is a free account)
 *   stubs.torbox.days     days until the subscription lapses (default 30; negative = lapsed)
 *   stubs.torbox.expires  seconds a device code lasts (default 600)
 * A torrent is cached unless its hash starts with "f". Download links point at the stand-in's
 * HLS sample (stubs.torbox.media, default https://media.example/vod/index.m3u8).
 */
package stubs

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object TorBoxApi {
    private fun prop(name: String) = System.getProperty("stubs.torbox.$name")
    private fun ok(data: Any?) = Res(200, JSONObject().put("success", true).put("data", data ?: JSONObject.NULL).toString())
    /** Hashes added to the account, in order; a torrent's id is its place in the list, from 1. */
    private val added get() = System.getProperty("stubs.torbox.added", "").split(',').filter { it.isNotEmpty() }
    @Synchronized private fun add(hash: String): Int =
        added.indexOf(hash).takeIf { it >= 0 }?.plus(1) ?: (added + hash).also { System.setProperty("stubs.torbox.added", it.joinToString(",")) }.size

    /** The files every added torrent holds: a few episodes and one larger video. */
    private val FILES = listOf("S01E01.mkv", "S01E03.mkv", "S02E01.mkv", "S02E02.mkv", "video.mkv")

    fun handle(r: Req): Res? {
        val path = r.path.removePrefix("/v1/api/")
        if (path == "user/auth/device/start") {
            val n = Integer.getInteger("stubs.torbox.codes", 0) + 1
            System.setProperty("stubs.torbox.codes", "$n")
            return ok(JSONObject().put("device_code", "dev$n").put("code", "BV${1000 + n}XYZ")
                .put("verification_url_complete", "https://tor.box/link?code=BV${1000 + n}XYZ")
                .put("interval", 2).put("expires_in", prop("expires")?.toInt() ?: 600))
        }
        if (path == "user/auth/device/token")
            return if (prop("approve") == "1") ok(JSONObject().put("access_token", "tok")) else Res(200, """{"success":false,"data":null}""")
        if (r.headers["authorization"] != "Bearer tok") return Res(401, """{"success":false,"error":"BAD_TOKEN"}""")
        return when (path) {
            "user/me" -> ok(JSONObject().put("email", "viewer@example.com").put("plan", prop("plan")?.toInt() ?: 1)
                .put("premium_expires_at", Instant.now().plusSeconds(86_400L * (prop("days")?.toLong() ?: 30)).toString()))
            "torrents/checkcached" -> ok(JSONObject().apply {
                val hashes = JSONObject(r.text).getJSONArray("hashes")
                for (i in 0 until hashes.length()) hashes.getString(i).takeUnless { it.startsWith("f") }?.let { put(it, JSONObject()) }
            })
            "torrents/createtorrent" -> {
                val hash = Regex("btih:([0-9a-fA-F]{40})").find(r.text)?.groupValues?.get(1)?.lowercase()
                if (hash == null || hash.startsWith("f")) Res(200, """{"success":false,"data":null}""")
                else ok(JSONObject().put("torrent_id", add(hash)))
            }
            "torrents/mylist" -> r.param("id")?.let { id ->
                ok(JSONObject().put("id", id.toInt()).put("files", JSONArray(FILES.mapIndexed { i, f ->
                    JSONObject().put("id", i).put("name", "Pack/$f").put("size", if (f == "video.mkv") 4_000_000_000L else 1_000_000_000L)
                })))
            } ?: ok(JSONArray().apply { added.forEachIndexed { i, h -> put(JSONObject().put("hash", h).put("id", i + 1)) } })
            "torrents/requestdl" -> ok(prop("media") ?: "https://media.example/vod/index.m3u8")
            else -> null
        }
    }
}
