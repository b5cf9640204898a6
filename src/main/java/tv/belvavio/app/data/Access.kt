package tv.belvavio.app.data

import android.content.Context
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import tv.belvavio.app.net.Http
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Access codes. Access is granted when the device id or an entered code is in a remote list
 * of PBKDF2 hashes. Hashing runs off the main thread.
 *
 * Three states:
 *  - OK: list fetched and the code/device matched, or no list is published (404).
 *  - NOT_LISTED: list fetched, no match.
 *  - UNREACHABLE: can't decide right now (offline / fetch failed).
 */
class Access(private val context: Context) {

    enum class Result { OK, NOT_LISTED, UNREACHABLE }

    private val sp = context.getSharedPreferences("access", Context.MODE_PRIVATE)

    init {
        hiddenSections = sp.getStringSet("hidden", emptySet())!!.toSet()
    }

    /** The stored (normalized) access code, if any. */
    val code: String? get() = sp.getString("code", null)

    /** True if a check has ever been accepted. */
    val everOk: Boolean get() = sp.getLong("okAt", 0L) > 0L

    /** True if a check was accepted within the grace window. */
    val recentlyOk: Boolean get() {
        val last = sp.getLong("okAt", 0L)
        return last > 0 && System.currentTimeMillis() - last < GRACE_MS
    }

    /** Stable per-device id (XXXX-XXXX) derived from ANDROID_ID, or a stored random fallback. */
    val deviceId: String by lazy {
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull() ?: sp.getString("fallbackId", null) ?: UUID.randomUUID().toString().also {
            sp.edit().putString("fallbackId", it).apply()
        }
        val digest = MessageDigest.getInstance("SHA-256").digest("belvavio-device:$androidId".toByteArray(Charsets.UTF_8))
        // First 8 digest bytes mapped onto the unambiguous alphabet
        val id = (0 until 8).map { ALPHABET[(digest[it].toInt() and 0xff) % ALPHABET.length] }.joinToString("")
        "${id.take(4)}-${id.drop(4)}"
    }

    /**
     * Fetches the list and checks the device id, the freshly [typed] code and the stored code
     * against it. On a match, the hidden sections for the matching hashes are saved.
     */
    suspend fun check(typed: String? = null): Result =
        withContext(Dispatchers.IO) {
            val json = try {
                val req = Request.Builder().url("$URL?t=${System.currentTimeMillis() / 30_000}")
                    .header("User-Agent", "BelvaVio").build()
                Http.client.newCall(req).execute().use { r ->
                    if (r.code == 404) return@withContext Result.OK   // list removed => free for all
                    if (!r.isSuccessful) return@withContext Result.UNREACHABLE
                    JSONObject(r.body?.string().orEmpty())
                }
            } catch (e: Exception) {
                return@withContext Result.UNREACHABLE
            }

            val salt = json.optString("salt")
            val iters = json.optInt("iterations", 50_000)
            val codes = strings(json.optJSONArray("codes"))
            val devices = strings(json.optJSONArray("devices"))

            val hashes = withContext(Dispatchers.Default) {
                listOfNotNull(hashOrNull(deviceId, salt, iters)) +
                    listOfNotNull(typed, code).mapNotNull { hashOrNull(it, salt, iters) }
            }

            if (hashes.any { it in codes || it in devices }) {
                val hidden = json.optJSONObject("hidden")
                val fromHidden = hashes.flatMap { strings(hidden?.optJSONArray(it)) }.toSet()
                saveHidden(fromHidden)
                Result.OK
            } else {
                Result.NOT_LISTED
            }
        }

    private fun saveHidden(hidden: Set<String>) {
        hiddenSections = hidden
        sp.edit().putStringSet("hidden", hidden).apply()
    }

    /** Records an accepted check; stores the normalized code if one was typed. */
    fun accepted(typed: String? = null) {
        sp.edit().putLong("okAt", System.currentTimeMillis()).apply {
            typed?.let { putString("code", normalize(it)) }
            apply()
        }
    }

    fun forgetCode() = sp.edit().remove("code").apply()

    private fun strings(a: JSONArray?): Set<String> {
        if (a == null) return emptySet()
        return (0 until a.length()).map { a.getString(it) }.toSet()
    }

    companion object {
        private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        const val GRACE_MS = 4 * 24 * 60 * 60 * 1000L   // 4 days
        private const val URL = "https://access-list.example/access.json"
        /** Hidden sections for the matched entries; restored from preferences on construction. */
        @Volatile var hiddenSections: Set<String> = emptySet()
            private set

        fun normalize(code: String) = code.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }

        /** Hashes the code if it's non-empty; results are cached, null on failure. */
        fun hashOrNull(code: String, saltHex: String, iterations: Int): String? {
            if (normalize(code).isEmpty()) return null
            val key = "$saltHex:$iterations:${normalize(code)}"
            synchronized(cache) { cache[key] }?.let { return it }
            return runCatching { hash(code, saltHex, iterations) }.getOrNull()?.also { synchronized(cache) { cache[key] = it } }
        }

        private val cache = HashMap<String, String>()

        /** PBKDF2-SHA-256(normalize(code), salt), 256-bit, lowercase hex. */
        @Throws(IOException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
        fun hash(code: String, saltHex: String, iterations: Int): String {
            val salt = saltHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            val c = normalize(code).toCharArray()
            val spec = PBEKeySpec(c, salt, iterations, 256)
            val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
