/*
 * Stand-in server (not part of the app): the TorBox debrid API (/v1/api/...), with its state in memory:
 * device-code linking (a code links on its second poll and gives a token), the account of a token,
 * which hashes are cached (every torrent of Catalogue.torrents()), adding a cached magnet to the list,
 * the list and a torrent's files, and a download URL (/dl/...) that this server then serves (film.mkv).
 * Answers {"success", "data", "error", "detail"} as TorBox does; an unknown token gets 401 BAD_TOKEN.
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

object TorBoxApi {
    private val polls = HashMap<String, Int>()             // device code → polls so far
    private val tokens = HashSet<String>()
    private val added = LinkedHashMap<Int, Catalogue.Torrent>()  // torrent id → torrent, in the account's list

    private fun ok(data: Any?) = Res(200, JSONObject().put("success", true).put("data", data ?: JSONObject.NULL).put("error", JSONObject.NULL).toString())
    private fun fail(code: Int, error: String, detail: String) =
        Res(code, JSONObject().put("success", false).put("data", JSONObject.NULL).put("error", error).put("detail", detail).toString())

    private fun item(id: Int, t: Catalogue.Torrent) = JSONObject().put("id", id).put("hash", t.hash).put("name", t.name)
        .put("size", t.files.sumOf { it.second }).put("download_finished", true).put("download_state", "cached")
        .put("files", JSONArray(t.files.mapIndexed { i, (f, b) ->
            JSONObject().put("id", i).put("name", "${t.name}/$f").put("short_name", f).put("size", b)
        }))

    fun handle(r: Req): Res? = synchronized(this) {
        Regex("/dl/(\\d+)/(\\d+)/.*").matchEntire(r.path)?.let { m ->
            val t = added[m.groupValues[1].toInt()] ?: return fail(404, "NOT_FOUND", "no such download")
            if (m.groupValues[2].toInt() !in t.files.indices) return fail(404, "NOT_FOUND", "no such file")
            return Res(200, File(StandIn.made, "film.mkv").readBytes(), "video/x-matroska")
        }
        val path = r.path.removePrefix("/v1/api/")
        when (path) {
            "user/auth/device/start" -> {
                val code = UUID.randomUUID().toString().take(8).uppercase()
                val device = UUID.randomUUID().toString()
                polls[device] = 0
                return ok(JSONObject().put("device_code", device).put("code", code).put("verification_url", "https://tor.box/link")
                    .put("verification_url_complete", "https://tor.box/link?code=$code").put("interval", 2).put("expires_in", 600))
            }
            "user/auth/device/token" -> {
                val device = JSONObject(r.text).optString("device_code")
                val n = polls[device]?.plus(1) ?: return fail(400, "INVALID_DEVICE_CODE", "Unknown device code.")
                polls[device] = n
                if (n < 2) return fail(400, "AUTHORIZATION_PENDING", "Waiting for the user to authorise this device.")
                val token = UUID.randomUUID().toString().also { tokens += it; polls.remove(device) }
                return ok(JSONObject().put("access_token", token).put("token_type", "Bearer"))
            }
        }
        val token = r.headers["authorization"].orEmpty().removePrefix("Bearer ").ifEmpty { r.param("token").orEmpty() }
        if (token !in tokens) return fail(401, "BAD_TOKEN", "Invalid API token.")
        val cache = Catalogue.torrents().associateBy { it.hash }
        return when (path) {
            "user/me" -> ok(JSONObject().put("email", "viewer@example.com").put("plan", 2)
                .put("premium_expires_at", Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()))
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
                ok("https://api.torbox.app/dl/$id/$file/" + t.files[file].first.substringAfterLast('/'))
            }
            else -> fail(404, "ENDPOINT_NOT_FOUND", "No such endpoint.")
        }
    }
}
