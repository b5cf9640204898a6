/*
 * Links a TorBox account through a device-code flow, reports which torrent hashes are already
 * cached, and turns a chosen torrent into a direct download URL. Every request goes through call,
 * which adds the stored bearer token, parses the JSON reply and forgets the link on auth errors;
 * data then unwraps the success/data envelope. pollLink stores the token that the authenticated
 * calls in account, readyHashes and stream need. account saves the profile to the same preferences
 * that cachedAccount reads. stream adds the magnet, polls for the file list, picks a file and asks
 * for its link.
 */
package tv.belvavio.app.data

import android.content.Context
import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import tv.belvavio.app.net.Http

/**
 * TorBox: adds a cached torrent, picks the video file and asks for its
 * download URL over their REST API.
 */
class TorBox(context: Context) : Debrid {
    private val sp = context.getSharedPreferences("torbox", Context.MODE_PRIVATE)
    override val id = "tb"
    override val name = "TorBox"
    override val linkSite = "tor.box/link"
    override val signUpUrl = "https://torbox.app/"
    override val signUpSite = "torbox.app"
    /**
     * Linked means a token is stored, and disconnect clears it.
     */
    override val linked get() = sp.getString("token", null) != null
    /**
     * Reads the values that account() writes; a stored expiration of 0 means none was known and
     * becomes null.
     */
    override val cachedAccount get() = sp.getString("user", null)?.let {
        DebridAccount(it, sp.getBoolean("premium", false),
            sp.getLong("expiration", 0).takeIf { s -> s > 0 }?.let(Instant::ofEpochSecond),
            sp.getLong("checked", 0))
    }

    override suspend fun startLink() = withContext(Dispatchers.IO) {
        val d = data(call("user/auth/device/start?app=BelvaVio")) as? JSONObject
            ?: throw IOException("TorBox didn't give a code")
        // The poll interval is clamped to 2..30 seconds, and the lifetime becomes an absolute
        // wall-clock time, e.g. expires_in 600 gives now + 600000 ms.
        DeviceCode(d.getString("device_code"), d.getString("code"),
            d.optString("verification_url_complete").ifEmpty { "https://tor.box/link" },
            d.optInt("interval", 5).coerceIn(2, 30),
            System.currentTimeMillis() + d.optInt("expires_in", 600) * 1000L)
    }

    override suspend fun pollLink(code: DeviceCode) = withContext(Dispatchers.IO) {
        val r = call("user/auth/device/token",
            JSONObject().put("device_code", code.deviceCode).toString()
                .toRequestBody(JSON_TYPE))
        if (!r.optBoolean("success")) return@withContext false
        // The token may come back as a bare string or inside an object under access_token, token
        // or api_key, tried in that order.
        val tok = when (val d = r.opt("data")) {
            is String -> d
            is JSONObject -> d.optString("access_token").ifEmpty { d.optString("token") }
                .ifEmpty { d.optString("api_key") }
            else -> ""
        }
        // False means no token yet, and nothing is stored.
        if (tok.isEmpty()) return@withContext false
        sp.edit().putString("token", tok).apply()
        true
    }

    /**
     * Clearing the whole preferences file drops the token and the cached account together.
     */
    override fun disconnect() { sp.edit().clear().apply() }

    override suspend fun account() = withContext(Dispatchers.IO) {
        val d = data(call("user/me", auth = true)) as? JSONObject
            ?: throw IOException("TorBox didn't return the account")
        // A literal "null" string is treated the same as a missing expiry.
        val expires = d.optString("premium_expires_at").takeIf { it.isNotEmpty() && it != "null" }
        val exp = expires?.let {
            // Tries an instant ending in Z first, then an offset form such as +02:00; an
            // unparseable value leaves exp null.
            runCatching { Instant.parse(it) }.getOrNull()
                ?: runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull()
        }
        // Premium needs a nonzero plan and an expiry that is either unknown or still ahead, so
        // plan 1 with an expiry of yesterday gives false.
        val premium = d.optInt("plan", 0) > 0 && (exp == null || exp.isAfter(Instant.now()))
        val a = DebridAccount(d.optString("email").ifEmpty { "your account" }, premium,
            exp, System.currentTimeMillis())
        // Stores 0 for a missing expiry, which matches the takeIf check in cachedAccount.
        sp.edit().putString("user", a.username).putBoolean("premium", a.premium)
            .putLong("expiration", a.expiration?.epochSecond ?: 0).putLong("checked", a.checkedAt)
            .apply()
        a
    }

    override suspend fun readyHashes(hashes: List<String>) = withContext(Dispatchers.IO) {
        if (hashes.isEmpty()) return@withContext emptySet<String>()
        val body = JSONObject().put("hashes", JSONArray(hashes)).toString().toRequestBody(JSON_TYPE)
        val d = data(call("torrents/checkcached?format=object&list_files=false", body, true))
        buildSet {
            // Hashes are lowercased in both reply shapes, so callers can look them up in
            // lowercase.
            when (d) {
                // Object: known hashes are present; unknown ones are absent.
                is JSONObject -> d.keys().forEach { add(it.lowercase()) }
                is JSONArray -> for (i in 0 until d.length()) {
                    d.optJSONObject(i)?.optString("hash")?.let { add(it.lowercase()) }
                }
                else -> Unit
            }
        }
    }

    override suspend fun stream(v: Torrentio.Version, season: Int?, episode: Int?) =
        withContext(Dispatchers.IO) {
            val add = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("magnet", "magnet:?xt=urn:btih:${v.hash}")
                .addFormDataPart("add_only_if_cached", "true")
                .addFormDataPart("allow_zip", "false")
                .build()
            val r = call("torrents/createtorrent", add, auth = true)
            // If createtorrent gives no positive id, the torrent is looked up by hash in the
            // user's list; if that also fails, the result is null.
            val id = (data(r) as? JSONObject)?.optLong("torrent_id")?.takeIf { it > 0 }
                ?: findByHash(v.hash)
                ?: return@withContext null

            // Poll a few times until the file list shows up.
            var files: List<VideoFiles.File> = emptyList()
            // Up to five tries with a blocking 700 ms sleep after each miss, about 3.5 s of
            // waiting at most.
            for (attempt in 0 until 5) {
                val d = data(call("torrents/mylist?id=$id&bypass_cache=true", auth = true))
                val arr = (d as? JSONObject)?.optJSONArray("files")
                if (arr != null && arr.length() > 0) {
                    files = (0 until arr.length()).map { arr.getJSONObject(it) }.map {
                        // Falls back to short_name when name is empty.
                        VideoFiles.File(it.optInt("id"), it.optString("name").ifEmpty { it.optString("short_name") },
                            it.optLong("size"))
                    }
                    break
                }
                Thread.sleep(700)
            }
            val file = VideoFiles.pick(files, v.filename, v.fileIdx, season, episode)
                ?: return@withContext null
            // The token is also sent as a query parameter, on top of the Authorization header that
            // call adds.
            val tok = sp.getString("token", null) ?: throw Unlinked(name)
            val unlock = data(call("torrents/requestdl?token=${enc(tok)}&torrent_id=$id" +
                "&file_id=${file.id}&redirect=false", auth = true)) as? String ?: return@withContext null
            // Only the last path segment is kept as the display name.
            Ready(unlock, file.path.substringAfterLast('/'), file.bytes)
        }

    private fun findByHash(hash: String): Long? {
        // Only the array form of mylist is searched; any other shape returns null.
        val d = data(call("torrents/mylist?bypass_cache=true", auth = true)) as? JSONArray
            ?: return null
        for (i in 0 until d.length()) {
            val t = d.optJSONObject(i) ?: continue
            // The hash comparison ignores case.
            if (t.optString("hash").equals(hash, true)) {
                return t.optLong("id").takeIf { it > 0 }
            }
        }
        return null
    }

    // MARK: - Transport

    private fun call(path: String, body: RequestBody? = null, auth: Boolean = false): JSONObject {
        val req = Request.Builder().url("$API/$path").header("User-Agent", "BelvaVio")
        // Throws Unlinked before any network request when no token is stored.
        if (auth) req.header("Authorization", "Bearer ${sp.getString("token", null) ?: throw Unlinked(name)}")
        if (body != null) req.post(body)
        Http.client.newCall(req.build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            // A body that is not JSON becomes an IOException carrying only the HTTP status.
            val j = try { JSONObject(text) } catch (e: Throwable) {
                throw IOException("TorBox error ${r.code}")
            }
            // Only authenticated calls treat 401, 403 or these error codes as a lost link, so a
            // failed pollLink never clears stored data.
            if (auth && (r.code == 401 || r.code == 403 ||
                        j.optString("error") in setOf("BAD_TOKEN", "NO_AUTH", "AUTH_ERROR"))) {
                disconnect(); throw Unlinked(name)
            }
            // Other 4xx replies are returned as they are, and data then judges them by their
            // success flag.
            if (r.code >= 500) throw IOException("TorBox error ${r.code} ${j.optString("detail")}")
            return j
        }
    }

    /**
     * A JSON null in data becomes Kotlin null, the same as an unsuccessful reply.
     */
    private fun data(j: JSONObject) = if (j.optBoolean("success")) j.opt("data")?.takeIf { it != JSONObject.NULL } else null
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    companion object { private const val API = "https://api.torbox.app/v1/api"
        private val JSON_TYPE = "application/json".toMediaType() }
}
