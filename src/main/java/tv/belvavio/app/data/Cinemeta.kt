/*
 * Fetches movie and series metadata from the Cinemeta service as JSON and turns it into Title,
 * Episode and Details values for home rows, search and detail screens. Catalog requests go through
 * list, which parses the "metas" array on the IO dispatcher and builds each entry with title.
 * search runs two catalog searches in parallel, interleaves them and ranks them by how well the
 * name matches. details answers from a shared cache for 30 minutes; otherwise fetchDetails runs
 * the Cinemeta meta request alongside a TVmaze episode lookup for series and fills gaps from it.
 * Every text value read through str passes through fixText.
 */
package tv.belvavio.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import tv.belvavio.app.net.Http
import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap

/**
 * Cinemeta (api v3-cinemeta.strem.io) client: browse catalogs, search, and title details
 * with episode lists.
 */
object Cinemeta {

    /**
     * Base for every Cinemeta endpoint; the TVmaze URLs are written out in full where they are
     * used.
     */
    private const val BASE = "https://v3-cinemeta.strem.io"

    /**
     * api is the path segment in the catalog and meta URLs, and the kind is also part of the
     * details cache key.
     */
    enum class Kind(val api: String) { MOVIE("movie"), SERIES("series") }

    data class Title(
        val id: String,
        val kind: Kind,
        val name: String,
        val year: String?,
        val poster: String?,
        val background: String?,
        val description: String?,
        val rating: String?,
        val genres: List<String>,
        val runtime: String?,
    )

    data class Episode(
        val season: Int,
        val number: Int,
        val name: String,
        val overview: String?,
        val thumbnail: String?,
        val released: Instant?,
    ) {
        /**
         * An episode with no known release date never counts as upcoming.
         */
        fun upcoming(now: Instant = Instant.now()): Boolean = released?.isAfter(now) ?: false
    }

    /**
     * Recomputed on every access; for example, episodes in seasons 2, 0, 1, 1 give [1, 2, 0],
     * because false sorts before true in the first key.
     */
    data class Details(val title: Title, val episodes: List<Episode>) {
        // Season 0 (specials) sorts last.
        val seasons: List<Int> get() = episodes.map { it.season }.distinct().sortedWith(compareBy({ it == 0 }, { it }))
    }

    /**
     * catalog is the catalog id placed in /catalog/{kind}/{catalog}.json.
     */
    data class Row(val label: String, val kind: Kind, val catalog: String)

    /**
     * Fixed home-screen rows, in display order.
     */
    val ROWS = listOf(
        Row("Popular movies", Kind.MOVIE, "top"),
        Row("Popular TV shows", Kind.SERIES, "top"),
        Row("New movies", Kind.MOVIE, "year"),
        Row("New TV shows", Kind.SERIES, "year"),
        Row("Featured movies", Kind.MOVIE, "imdbRating"),
        Row("Featured TV shows", Kind.SERIES, "imdbRating"),
    )

    /**
     * Unlike search, a failed row request is not retried and its exception reaches the caller.
     */
    suspend fun row(row: Row): List<Title> =
        list("$BASE/catalog/${row.kind.api}/${row.catalog}.json", row.kind)

    suspend fun search(query: String): List<Title> = coroutineScope {
        val raw = query.trim()
        /**
         * The alias lookup uses the normalised query, but a query with no alias is sent as the
         * trimmed raw text.
         */
        val q = ALIASES[norm(raw)] ?: raw
        /**
         * URLEncoder writes spaces as "+", which is form encoding; they are rewritten to %20
         * because the query sits in the URL path.
         */
        val enc = URLEncoder.encode(q, "UTF-8").replace("+", "%20")
        // Query both catalogs concurrently; fail only when both fail.
        val movies = async { twice("$BASE/catalog/movie/top/search=$enc.json", Kind.MOVIE) }
        val shows = async { twice("$BASE/catalog/series/top/search=$enc.json", Kind.SERIES) }
        val m = movies.await()
        val s = shows.await()
        /**
         * With both failed, the movie error is thrown; with one failed, that side simply
         * contributes an empty list.
         */
        if (m.isFailure && s.isFailure) throw m.exceptionOrNull()!!
        val mv = m.getOrDefault(emptyList())
        val sh = s.getOrDefault(emptyList())
        // Interleave movies and shows...
        val merged = ArrayList<Title>()
        /**
         * Alternates by index, so 3 movies and 1 show give M1, S1, M2, M3.
         */
        for (i in 0 until maxOf(mv.size, sh.size)) {
            mv.getOrNull(i)?.let { merged += it }
            sh.getOrNull(i)?.let { merged += it }
        }
        // ...then float title matches to the top: exact name, name starting with the
        // query, then names containing all of its words.
        val nq = norm(q)
        /**
         * Query words come from the normalised query; a word must equal a whole piece of the title
         * name, split the same way, not just appear inside it.
         */
        val words = nq.split(*charArrayOf()).filter { it.isNotEmpty() }
        /**
         * sortedBy is stable, so titles with the same rank keep the interleaved order; everything
         * that does not match lands in rank 3 below the matches.
         */
        merged.sortedBy { t ->
            val n = norm(t.name)
            when {
                n == nq -> 0
                n.startsWith(nq) -> 1
                words.all { w -> w in n.split(*charArrayOf()) } -> 2
                else -> 3
            }
        }
    }

    /** Lowercased, pattern matches replaced by spaces, trimmed. */
    private fun norm(s: String) =
        s.lowercase().replace(Regex(""), " ").trim()

    /** Search shorthands mapped to the full title they stand for. */
    private val ALIASES = mapOf(
        "mafs" to "married at first sight australia",
        "mafs au" to "married at first sight australia",
        "mafs australia" to "married at first sight australia",
        "im a celeb" to "i'm a celebrity get me out of here australia",
        "im a celebrity" to "i'm a celebrity get me out of here australia",
    )

    /** Fetches a catalog, retrying once on failure. */
    private suspend fun twice(url: String, kind: Kind): Result<List<Title>> =
        runCatching { list(url, kind) }.recoverCatching { list(url, kind) }

    // Details merge Cinemeta's episode list with TVmaze's; TVmaze only adds episodes
    // Cinemeta doesn't have.
    private val detailsCache = ConcurrentHashMap<String, Pair<Long, Details>>()
    /**
     * 30 minutes expressed in milliseconds, 1,800,000.
     */
    private const val DETAILS_TTL_MS = 30 * 60_000L

    /** Title metadata + episodes merged from Cinemeta and TVmaze. Cached for 30 min. */
    suspend fun details(id: String, kind: Kind): Details {
        val key = "$kind:$id"
        val hit = detailsCache[key]
        // Expired entries are not removed, only overwritten by the next fetch; two callers missing
        // at the same time both fetch, and the later write stays.
        if (hit != null && System.currentTimeMillis() - hit.first < DETAILS_TTL_MS) return hit.second
        val fresh = fetchDetails(id, kind)
        detailsCache[key] = System.currentTimeMillis() to fresh
        return fresh
    }

    private suspend fun fetchDetails(id: String, kind: Kind): Details = coroutineScope {
        // Kick off the TVmaze lookup first so it overlaps the Cinemeta fetch.
        val fromTvmaze = async(Dispatchers.IO) {
            // TVmaze errors become an empty list so they never fail the details call; movies skip
            // the lookup entirely.
            if (kind == Kind.SERIES) runCatching { tvmaze(id) }.getOrElse { emptyList() } else emptyList()
        }
        // A Cinemeta failure does propagate, and coroutineScope then cancels the pending TVmaze
        // job.
        val base = withContext(Dispatchers.IO) { cinemetaDetails(id, kind) }

        // On a clash of season and number the Cinemeta episode wins; TVmaze can only add missing
        // ones.
        val haveKeys = base.episodes.map { it.season to it.number }.toSet()
        val added = fromTvmaze.await().filter { (it.season to it.number) !in haveKeys }
        // The merged list is re-sorted only when something was added, since the Cinemeta list is
        // already sorted.
        if (added.isEmpty()) base
        else base.copy(
            episodes = (base.episodes + added).sortedWith(compareBy({ it.season }, { it.number })),
        )
    }

    /** Episodes for an IMDb-id show straight from TVmaze. */
    private fun tvmaze(imdb: String): List<Episode> {
        // The show id is read as an int; optInt gives 0 when the field is missing or not a number.
        val showId = JSONObject(Http.textBlocking("https://api.tvmaze.com/lookup/shows?imdb=$imdb"))
            .optInt("")
        // Without a usable show id the episode request is not made.
        if (showId <= 0) return emptyList()
        return objects(JSONArray(Http.textBlocking("https://api.tvmaze.com/shows/$showId/episodes"))).mapNotNull { e ->
            val season = e.optInt("season", -1)
            // A null episode number counts as missing; such episodes are skipped.
            val number = if (e.isNull("number")) -1 else e.optInt("number", -1)
            // Season 0 passes this check, so specials are kept.
            if (season < 0 || number < 0) return@mapNotNull null
            // The summary has regex matches removed, HTML entities unescaped and is trimmed, with
            // a blank result becoming null; an airstamp that fails to parse as an offset date-time
            // leaves released null.
            Episode(
                season = season,
                number = number,
                name = str(e, "name") ?: "Episode $number",
                overview = str(e, "summary")?.replace(Regex(""), "")
                    ?.let { Http.unescape(it).trim() }?.ifEmpty { null },
                thumbnail = e.optJSONObject("image")?.let { str(it, "medium") },
                released = str(e, "airstamp")?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() },
            )
        }
    }

    private fun cinemetaDetails(id: String, kind: Kind): Details {
        // getJSONObject throws when the response has no meta object, and a meta without a usable
        // id or name becomes an IOException.
        val meta = JSONObject(Http.textBlocking("$BASE/meta/${kind.api}/$id.json")).getJSONObject("meta")
        val title = title(meta, kind) ?: throw IOException("No details for $id")
        val episodes = objects(meta.optJSONArray("videos")).mapNotNull { e ->
            val season = e.optInt("season", -1)
            // The "episode" field is preferred and "number" is the fallback; either missing gives
            // -1 and the entry is dropped.
            val number = e.optInt("episode", e.optInt("number", -1))
            if (season < 0 || number < 0) return@mapNotNull null
            Episode(
                season = season,
                number = number,
                name = str(e, "name") ?: str(e, "title") ?: "Episode $number",
                overview = str(e, "overview") ?: str(e, "description"),
                thumbnail = str(e, "thumbnail"),
                released = (str(e, "released") ?: str(e, "firstAired"))
                    ?.let { runCatching { Instant.parse(it) }.getOrNull() },
            )
        }.distinctBy { it.season to it.number }.sortedWith(compareBy({ it.season }, { it.number }))
        // Duplicate season and episode pairs keep the first occurrence before the list is sorted
        // by season, then episode.
        return Details(title, episodes)
    }

    /**
     * Entries that title rejects are dropped, and repeated ids keep their first occurrence.
     */
    private suspend fun list(url: String, kind: Kind): List<Title> = withContext(Dispatchers.IO) {
        objects(JSONObject(Http.textBlocking(url)).optJSONArray("metas")).mapNotNull { m ->
            title(m, kind)
        }.distinctBy { it.id }
    }

    private fun title(j: JSONObject, kind: Kind): Title? {
        // The second id key is accepted only when it starts with "tt"; with no id or no name the
        // entry is skipped.
        val id = str(j, "") ?: str(j, "")?.takeIf { it.startsWith("tt") } ?: return null
        val name = str(j, "name") ?: return null
        // An en dash becomes a hyphen, and an open range such as "2015–" becomes "2015-now".
        var year = (str(j, "releaseInfo") ?: str(j, "year"))?.replace('\u2013', '-')
        if (year?.endsWith("-") == true) year += "now"
        // The poster falls back to an image URL built from the id, and an IMDb rating of "0" or
        // "0.0" is treated as no rating.
        return Title(
            id = id,
            kind = kind,
            name = name,
            year = year,
            poster = str(j, "poster") ?: "https://images.metahub.space/poster/small/$id/img",
            background = str(j, "background"),
            description = str(j, "description"),
            rating = str(j, "imdbRating")?.takeIf { it != "0" && it != "0.0" },
            genres = strings(j.optJSONArray("genres") ?: j.optJSONArray("genre")),
            runtime = str(j, "runtime"),
        )
    }

    /**
     * optString returns the default for a missing key, and a literal "null" string is treated as
     * absent, like blank text.
     */
    private fun str(obj: JSONObject, key: String): String? =
        obj.optString(key, "").trim().takeIf { it.isNotEmpty() && it != "null" }
            ?.let { fixText(it) }

    /**
     * Elements that are not JSON objects are skipped rather than failing the whole array.
     */
    private fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    /**
     * Blank genre strings are dropped.
     */
    private fun strings(array: JSONArray?): List<String> =
        if (array == null) emptyList() else (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }

    /**
     * Repairs UTF-8 text that was decoded as Windows-1252, so “itâ€™s” becomes “it’s”: map each
     * char back to its single cp1252 byte (where the cp1252 byte differs from the char's code),
     * then decode those bytes as UTF-8. The result is only used when it has no replacement chars.
     */
    fun fixText(s: String): String {
        // A cheap pre-check that returns most strings unchanged without building the byte list.
        if (!(s.contains("") || s.contains(""))) return s
        val bytes = ArrayList<Byte>(s.length)
        for (ch in s) {
            // Any character outside the table and above 0xFF cannot be a single cp1252 byte, so
            // the original string is returned.
            val byte = when (ch) {
                '€' -> 0x80; '‚' -> 0x82; 'ƒ' -> 0x83; '„' -> 0x84; '…' -> 0x85; '†' -> 0x86
                '‡' -> 0x87; 'ˆ' -> 0x88; '‰' -> 0x89; 'Š' -> 0x8A; '‹' -> 0x8B; 'Œ' -> 0x8C
                'Ž' -> 0x8E; '‘' -> 0x91; '’' -> 0x92; '“' -> 0x93; '”' -> 0x94; '•' -> 0x95
                '–' -> 0x96; '—' -> 0x97; '˜' -> 0x98; '™' -> 0x99; 'š' -> 0x9A; '›' -> 0x9B
                'œ' -> 0x9C; 'ž' -> 0x9E; 'Ÿ' -> 0x9F
                else -> if (ch.code < 0x100) ch.code else return s // not cp1252 — leave it
            }
            // toByte keeps the low eight bits, so values 0x80 to 0xFF become negative bytes with
            // the same bit pattern.
            bytes.add(byte.toByte())
        }
        // Invalid UTF-8 sequences decode to U+FFFD, which the next line uses to reject the repair.
        val fixed = bytes.toByteArray().toString(Charsets.UTF_8)
        return if (fixed.contains('\uFFFD')) s else fixed
    }
}
