package tv.belvavio.app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Remembers where you stopped watching and what you've been watching. Two small stores:
 * SharedPreferences holds positions + a metadata snapshot so the shelf can render offline.
 */
class WatchProgress(context: Context) {
    data class Spot(val positionMs: Long, val durationMs: Long) {
        /**
         * Clamped to 0..1. An unknown or zero duration gives 0, so the spot never counts as
         * watched.
         */
        val fraction: Float get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
        /**
         * At 0.93, 93 minutes into a 100-minute video counts as finished.
         */
        val watched: Boolean get() = fraction >= 0.93f
        val resumable: Boolean get() = positionMs > 120_000 && !watched // the first two minutes don't count
    }

    data class Watching(
        val title: Cinemeta.Title,
        val episode: Cinemeta.Episode?,
        val spot: Spot?,
        val updated: Long,
    )

    private val sp = context.getSharedPreferences("progress", Context.MODE_PRIVATE)
    private val recent = context.getSharedPreferences("watching", Context.MODE_PRIVATE)

    operator fun get(key: String): Spot? {
        val raw = sp.getString(key, null) ?: return null
        val parts = raw.split(',')
        /**
         * The stored form is "position,duration,savedAt". A missing duration becomes 0, and an
         * unreadable position means no spot at all.
         */
        return Spot(parts.getOrNull(0)?.toLongOrNull() ?: return null, parts.getOrNull(1)?.toLongOrNull() ?: 0)
    }

    /** key: imdbId for movies, imdbId + ":S:E" for episodes so positions can't overwrite across episodes. */
    fun save(key: String, positionMs: Long, durationMs: Long) {
        // Without a known length the fraction would be meaningless, so nothing is stored.
        if (durationMs <= 0) return
        sp.edit().putString(key, "$positionMs,$durationMs,${System.currentTimeMillis()}").apply()
    }

    fun started(title: Cinemeta.Title, episode: Cinemeta.Episode?) {
        // Keyed by title id only, so starting another episode replaces that show's entry.
        recent.edit().putString(title.id, JSONObject()
            .put("id", title.id).put("kind", title.kind.name).put("name", title.name)
            .put("year", title.year)
            .put("poster", title.poster ?: "https://images.metahub.space/poster/small/${title.id}/img")
            .put("background", title.background).put("updated", System.currentTimeMillis())
            .apply { if (episode != null) put("season", episode.season).put("episode", episode.number).put("epName", episode.name) }
            .toString()).apply()
    }

    /**
     * Only hides the title from the shelf. Saved positions stay.
     */
    fun forget(id: String) = recent.edit().remove(id).apply()

    /** recently started titles, newest first, at most 15 */
    fun watching(): List<Watching> {
        val now = System.currentTimeMillis()
        return recent.all.values.mapNotNull { raw ->
            val o = runCatching { JSONObject(raw as String) }.getOrNull() ?: return@mapNotNull null
            val updated = o.optLong("updated")
            // After a year an entry is dropped even for a finished episode.
            if (updated < now - 365L * 86_400_000) return@mapNotNull null
            val kind = runCatching { Cinemeta.Kind.valueOf(o.optString("kind")) }.getOrNull() ?: return@mapNotNull null
            val title = Cinemeta.Title(o.getString("id"), kind, o.optString("name"),
                o.optString("year").ifEmpty { null }, o.optString("poster").ifEmpty { null },
                o.optString("background").ifEmpty { null }, null, null, emptyList(), null)
            val ep = if (o.has("season")) Cinemeta.Episode(o.getInt("season"), o.getInt("episode"),
                o.optString("epName"), null, null, null) else null
            // Has to build the same key as the one passed to save, or the spot is not found.
            val spot = get(key(title.id, ep?.season, ep?.number))
            // movies stay only once at least a minute in and not finished
            val inProgress = ep != null || (spot != null && !spot.watched && spot.positionMs >= 60_000)
            // entries older than 60 days stay only for a finished episode
            val fresh = updated >= now - 60L * 86_400_000 || (ep != null && spot != null && spot.watched)
            if (inProgress && fresh) Watching(title, ep, spot, updated) else null
        }.sortedByDescending { it.updated }.take(15)
    }

    companion object {
        /**
         * Season 1, episode 2 of "tt1" gives "tt1:1:2". If either number is null, the bare id is
         * used.
         */
        fun key(imdb: String, season: Int? = null, episode: Int? = null): String =
            if (season != null && episode != null) "$imdb:$season:$episode" else imdb
    }
}
