/*
 * Searches the Knaben API with a JSON POST and turns its hits into Hit values. search builds the
 * request body, sends it through the shared Http client and throws on a non-success status. It
 * then keeps only the hits that have both a title and a hash.
 */
package tv.belvavio.app.data

import java.io.IOException
import java.time.Instant
import java.time.OffsetDateTime

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import tv.belvavio.app.net.Http

object Knaben {
    private const val API = "https://api.knaben.org/v1"

    class Hit(val title: String, val hash: String, val bytes: Long, val seeders: Int, val date: Instant)

    /**
     * from and size page through the results, and bySeeders switches the descending sort from date
     * to seeders.
     */
    fun search(query: String, from: Int = 0, size: Int = 300, bySeeders: Boolean = false): List<Hit> {
        val body = JSONObject()
            .put("search_type", "100%").put("search_field", "title").put("query", query)
            .put("order_by", if (bySeeders) "seeders" else "date").put("order_direction", "desc")
            .put("from", from).put("size", size).put("", true)
            .toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(API).post(body)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
            ).build()
        val root = Http.client.newCall(req).execute().use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} from Knaben")
            // A missing body gives an empty string, which JSONObject rejects with a JSONException.
            JSONObject(it.body?.string() ?: "")
        }
        /**
         * A reply with no hits array gives an empty list, not an error.
         */
        val arr = root.optJSONArray("hits") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.mapNotNull { h ->
            val title = Http.unescape(h.optString("title"))
            if (title.isEmpty()) return@mapNotNull null
            // Lowercased so that hashes compare equal whatever case the API returns.
            val hash = h.optString("hash").lowercase()
            if (hash.isEmpty()) return@mapNotNull null
            // A missing or unparsable date falls back to Instant.EPOCH rather than dropping the
            // hit.
            Hit(title, hash, h.optLong("bytes"), h.optInt("seeders"),
                runCatching { OffsetDateTime.parse(h.optString("date")).toInstant() }.getOrDefault(Instant.EPOCH))
        }
    }
}
