/*
 * Stand-in server (not part of the app): the TorBox debrid API (/v1/api/...), with its state:
 * device-code linking (codes BV1001XYZ, BV1002XYZ, …; a code links once approved, then its next poll
 * gives a token), the account of a token, which hashes are cached (the torrents of Catalogue.torrents()
 * not marked "cached": false), adding a cached magnet to the list, the list and a torrent's files, and a
 * download URL (/dl/...) that this server then serves (film.mkv).
 * Approval is what the user does on the phone: GET https://tor.box/link?code=<code>, or, in a test, the
 * system property stubs.torbox.approve=1. Tests steer it through system properties, which every
 * Robolectric class loader sees (clearing stubs.torbox.* starts the codes again):
 *   stubs.torbox.plan     the account's plan (default 1; 0 is a free account)
 *   stubs.torbox.days     days until the subscription lapses (default 30; negative: lapsed)
 *   stubs.torbox.expires  seconds a device code lasts (default 600)
 *   stubs.torbox.media    the URL requestdl gives, instead of this server's /dl/... file
 *   stubs.torbox.film     the file of target/stand-in that /dl/... serves (default film.mkv; long.mkv)
 * Answers {"success", "data", "error", "detail"} as TorBox does; an unknown token gets 401 BAD_TOKEN.
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit

object TorBoxApi {
    private class Code(val code: String, val until: Long, var approved: Boolean = false)
    private val devices = HashMap<String, Code>()              // device code → its user code
    private val tokens = HashSet<String>()
    private val added = LinkedHashMap<Int, Catalogue.Torrent>()  // torrent id → torrent, in the account's list

    private fun prop(name: String) = System.getProperty("stubs.torbox.$name")
    private fun ok(data: Any?) = Res(200, JSONObject().put("success", true).put("data", data ?: JSONObject.NULL).put("error", JSONObject.NULL).toString())
    private fun fail(code: Int, error: String, detail: String) =
        Res(code, JSONObject().put("success", false).put("data", JSONObject.NULL).put("error", error).put("detail", detail).toString())

    private fun item(id: Int, t: Catalogue.Torrent) = JSONObject().put("id", id).put("hash", t.hash).put("name", t.name)
        .put("size", t.files.sumOf { it.second }).put("download_finished", true).put("download_state", "cached")
        .put("files", JSONArray(t.files.mapIndexed { i, (f, b) ->
            JSONObject().put("id", i).put("name", "${t.name}/$f").put("short_name", f).put("size", b)
        }))

    /** tor.box/link?code=…: the user enters the code on the phone. */
    fun link(r: Req): Res? = synchronized(this) {
        if (r.path != "/link") return null
        // Codes start again when a test clears stubs.torbox.*, so an old device may hold the same code.
        val cs = devices.values.filter { it.code == r.param("code")?.uppercase() }
        if (cs.isEmpty()) return Res(404, "<p>Unknown code.</p>", "text/html")
        cs.forEach { it.approved = true }
        Res(200, "<p>Device linked to viewer@example.com.</p>", "text/html")
    }

    fun handle(r: Req): Res? = synchronized(this) {
        Regex("/dl/(\\d+)/(\\d+)/.*").matchEntire(r.path)?.let { m ->
            val t = added[m.groupValues[1].toInt()] ?: return fail(404, "NOT_FOUND", "no such download")
            if (m.groupValues[2].toInt() !in t.files.indices) return fail(404, "NOT_FOUND", "no such file")
            return Res(200, File(StandIn.made, prop("film") ?: "film.mkv").readBytes(), "video/x-matroska")
        }
        val path = r.path.removePrefix("/v1/api/")
        when (path) {
            "user/auth/device/start" -> {
                val n = Integer.getInteger("stubs.torbox.codes", 0) + 1
                System.setProperty("stubs.torbox.codes", "$n")
                val code = "BV${1000 + n}XYZ"
                val expires = prop("expires")?.toInt() ?: 600
                val device = "dev$n-${System.nanoTime()}"
                devices[device] = Code(code, System.currentTimeMillis() + expires * 1000L)
                return ok(JSONObject().put("device_code", device).put("code", code).put("verification_url", "https://tor.box/link")
                    .put("verification_url_complete", "https://tor.box/link?code=$code").put("interval", 2).put("expires_in", expires))
            }
            "user/auth/device/token" -> {
                val device = JSONObject(r.text).optString("device_code")
                val c = devices[device] ?: return fail(400, "INVALID_DEVICE_CODE", "Unknown device code.")
                if (System.currentTimeMillis() > c.until) return fail(400, "EXPIRED_DEVICE_CODE", "The code has expired.")
                if (!c.approved && prop("approve") != "1") return fail(400, "AUTHORIZATION_PENDING", "Waiting for the user to enter the code.")
                devices.remove(device)
                val token = "tok${tokens.size + 1}".also { tokens += it }
                return ok(JSONObject().put("access_token", token).put("token_type", "Bearer"))
            }
        }
        val token = r.headers["authorization"].orEmpty().removePrefix("Bearer ").ifEmpty { r.param("token").orEmpty() }
        if (token !in tokens) return fail(401, "BAD_TOKEN", "Invalid API token.")
        val cache = Catalogue.torrents().filter { it.cached }.associateBy { it.hash }
        return when (path) {
            "user/me" -> ok(JSONObject().put("email", "viewer@example.com").put("plan", prop("plan")?.toInt() ?: 1)
                .put("premium_expires_at", Instant.now().plus(prop("days")?.toLong() ?: 30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()))
            "torrents/checkcached" -> {
                val hashes = JSONObject(r.text).optJSONArray("hashes") ?: JSONArray()
                ok(JSONObject().apply {
                    for (i in 0 until hashes.length()) cache[hashes.getString(i).lowercase()]?.let { t ->
                        put(t.hash, JSONObject().put("name", t.name).put("size", t.files.sumOf { it.second }).put("hash", t.hash))
                    }
                })
            }
            "torrents/createtorrent" -> {
                // The one magnet in the multipart form.
                val hash = Regex("btih:([0-9a-fA-F]{40})").find(r.text)?.groupValues?.get(1)?.lowercase()
                    ?: return fail(400, "INVALID_OPTION", "No magnet link.")
                val t = cache[hash] ?: return fail(400, "DOWNLOAD_NOT_CACHED", "This torrent is not cached.")
                val id = added.entries.firstOrNull { it.value.hash == hash }?.key ?: (1000 + added.size).also { added[it] = t }
                ok(JSONObject().put("torrent_id", id).put("hash", hash).put("name", t.name))
            }
            "torrents/mylist" -> r.param("id")?.let { id -> added[id.toIntOrNull() ?: -1]?.let { ok(item(id.toInt(), it)) } ?: fail(404, "NOT_FOUND", "No such torrent.") }
                ?: ok(JSONArray(added.map { (id, t) -> item(id, t) }))
            "torrents/requestdl" -> {
                val id = r.param("torrent_id")?.toIntOrNull() ?: -1; val file = r.param("file_id")?.toIntOrNull()
                val t = added[id] ?: return fail(404, "NOT_FOUND", "No such torrent.")
                if (file == null || file !in t.files.indices) return fail(404, "NOT_FOUND", "No such file.")
                ok(prop("media") ?: ("https://api.torbox.app/dl/$id/$file/" + t.files[file].first.substringAfterLast('/')))
            }
            else -> fail(404, "ENDPOINT_NOT_FOUND", "No such endpoint.")
        }
    }
}
