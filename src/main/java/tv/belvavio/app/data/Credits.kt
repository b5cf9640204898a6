/*
 * Looks up skip data for one episode from IntroDB and reports the credits length, whether that
 * length is trusted, and the intro and recap ranges. A valid credits length is cached in
 * SharedPreferences under the IMDb id alone. When a fetch fails or gives an unusable outro, the
 * last cached length is used instead.
 */
package tv.belvavio.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tv.belvavio.app.net.Http

/**
 * Cached credits length from IntroDB, keyed by IMDb id so it survives
 * across sessions.
 */
class Credits(context: Context) {

    // Credits length with its "trust" decision, plus intro and recap segments.
    data class Info(
        val lengthMs: Long?,
        val trusted: Boolean,
        val intro: LongRange? = null,
        val recap: LongRange? = null,
    )


    private val sp: SharedPreferences = context.getSharedPreferences("credits", Context.MODE_PRIVATE)

    suspend fun lookup(imdb: String, season: Int, episode: Int): Info? = withContext(Dispatchers.IO) {
        // One fetch serves both credits and segments.
        val json = runCatching {
            // Any network or parse failure leaves json null, so only the cache can answer.
            JSONObject(Http.textBlocking("https://api.introdb.app/segments?imdb_id=$imdb&season=$season&episode=$episode"))
        }.getOrNull()

        val outro = json?.optJSONObject("outro")
        val fresh = outro?.let {
            // Missing times default to 0, giving length 0, which the range check rejects.
            val length = it.optLong("end_ms") - it.optLong("start_ms")
            if (length !in MIN_MS..MAX_MS) null
            else length to (it.optInt("submission_count", 0) >= 2 &&
                length <= TRUST_MAX_MS && json?.opt("post_credits").let { p -> p == null || p == JSONObject.NULL })
        }
        if (fresh != null) {
            sp.edit().putLong(imdb, fresh.first).apply()
        }
        /**
         * The default of 0 stands for no entry, so it is filtered out.
         */
        val length = fresh?.first ?: sp.getLong(imdb, 0L).takeIf { it > 0 }
        val intro = json?.segment("intro")
        val recap = json?.segment("recap")
        /**
         * A length taken from the cache is never trusted, because fresh is null in that case.
         */
        if (length == null && intro == null && recap == null) null
        else Info(length, fresh?.second == true, intro, recap)
    }

    companion object {
        // Bounds for intro and recap skip segments.
        private const val SKIP_MIN_MS = 5_000L
        private const val SKIP_MAX_MS = 240_000L
        private const val MIN_MS = 8_000L
        private const val MAX_MS = 5 * 60_000L
        private const val TRUST_MAX_MS = 3 * 60_000L
    }

    private fun JSONObject.segment(name: String): LongRange? {
        val s = optJSONObject(name) ?: return null
        val start = s.optLong("start_ms", -1L)
        val end = s.optLong("end_ms", -1L)
        // A missing end reads as -1, so the duration check below rejects it. For example, 0..90000
        // is kept.
        if (start < 0) return null
        if (end - start !in SKIP_MIN_MS..SKIP_MAX_MS) return null
        return start..end
    }
}
