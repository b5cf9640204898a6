/*
 * Stand-in server (not part of the app): the film and show catalogue services, each answering from its
 * sample catalogue under stubs/sites/<host>/ (read on every request, so samples can be edited live):
 *   Cinemeta  titles.json    catalogs sorted per catalog, search filtering names by the query's words, meta
 *   TVmaze    shows.json     lookup by IMDb id, a show's episodes
 *   Torrentio torrents.json  a title's (or episode's) releases, less the quality filter in the path
 *   Knaben    hits.json      POST search: titles holding every query word, ordered, paged
 * A torrent's info hash is its "hash", else the SHA-1 of its name; TorBox finds torrents through torrents().
 * Samples may carry time stamps ({{t|yyyy}}, see StandIn.stamps).
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

object Catalogue {
    private fun list(host: String, name: String): List<JSONObject> =
        JSONArray(String(StandIn.stamps(File(StandIn.stubs, "sites/$host/$name")))).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun json(o: Any) = Res(200, o.toString())
    private fun words(q: String) = q.lowercase().split(Regex("[^\\p{L}\\p{N}']+")).filter { it.isNotEmpty() }
    private fun matches(name: String, q: String) = words(q).all { it in name.lowercase() }
    private fun objects(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }

    /** A torrent: name, hash, files (name, bytes), and whether TorBox has it cached ("cached": false: not). */
    class Torrent(val name: String, val hash: String, val files: List<Pair<String, Long>>, val cached: Boolean)

    private fun torrent(o: JSONObject, name: String): Torrent {
        val files = o.optJSONArray("files")?.let { a -> (0 until a.length()).map { a.getJSONArray(it).let { f -> f.getString(0) to f.getLong(1) } } }
            ?: listOf("$name.mkv" to o.optLong("bytes"))
        return Torrent(name, o.optString("hash").ifEmpty { sha1(name) }, files, o.optBoolean("cached", true))
    }

    fun sha1(s: String) = MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Every torrent of Torrentio's and Knaben's catalogues: what TorBox knows. */
    fun torrents(): List<Torrent> = list("torrentio.strem.fun", "torrents.json").map { torrent(it, it.getString("release")) } +
        list("api.knaben.org", "hits.json").map { torrent(it, it.getString("title")) }

    fun cinemeta(r: Req): Res? {
        val titles = list(r.host, "titles.json")
        Regex("/catalog/(movie|series)/(\\w+)(?:/search=(.*))?\\.json").matchEntire(r.path)?.let { m ->
            val (type, catalog, q) = m.destructured
            val key = when (catalog) { "year" -> "releaseInfo"; "imdbRating" -> "imdbRating"; else -> "popularity" }
            val metas = titles.filter { it.optString("type") == type && matches(it.getString("name"), q) }
                .sortedByDescending { Regex("[\\d.]+").find(it.optString(key))?.value?.toDoubleOrNull() ?: 0.0 }
                .map { JSONObject(it.toString()).apply { remove("videos") } }
            return json(JSONObject().put("metas", JSONArray(metas)))
        }
        val m = Regex("/meta/(movie|series)/(\\w+)\\.json").matchEntire(r.path) ?: return null
        val t = titles.firstOrNull { it.optString("type") == m.groupValues[1] && it.optString("id") == m.groupValues[2] }
            ?: return Res(404, "{}")
        return json(JSONObject().put("meta", t))
    }

    fun tvmaze(r: Req): Res? {
        val shows = list(r.host, "shows.json")
        if (r.path == "/lookup/shows") {
            val s = shows.firstOrNull { it.optString("imdb") == r.param("imdb") } ?: return Res(404, "null")
            // The id stands under "id" and under the key the app reads.
            return json(JSONObject().put("id", s.getInt("id")).put("", s.getInt("id")).put("name", s.optString("name"))
                .put("externals", JSONObject().put("imdb", s.optString("imdb"))))
        }
        val id = Regex("/shows/(\\d+)/episodes").matchEntire(r.path)?.groupValues?.get(1)?.toInt() ?: return null
        return shows.firstOrNull { it.getInt("id") == id }?.let { json(it.getJSONArray("episodes")) } ?: Res(404, "null")
    }

    fun torrentio(r: Req): Res? {
        val m = Regex("/(?:qualityfilter=([^/]*)/)?stream/(movie|series)/([^/:]+)(?::(\\d+):(\\d+))?\\.json").matchEntire(r.path)
            ?: return null
        val (filter, _, imdb, season, episode) = m.destructured
        val se = if (season.isEmpty()) null else Regex("(?i)s0?${season}e0?$episode(?!\\d)")
        val streams = list(r.host, "torrents.json").filter { it.optString("imdb") == imdb && it.optString("res").substringBefore(' ').lowercase() !in filter.split(',') }
            .mapNotNull { o ->
                val t = torrent(o, o.getString("release"))
                val idx = t.files.indices.filter { se == null || se.containsMatchIn(t.files[it].first) }
                    .maxByOrNull { t.files[it].second } ?: return@mapNotNull null
                val (file, bytes) = t.files[idx]
                val size = if (bytes >= 1_000_000_000) "%.2f GB".format(bytes / 1e9) else "${bytes / 1_000_000} MB"
                JSONObject().put("name", "Torrentio\n" + o.optString("res")).put("infoHash", t.hash).put("fileIdx", idx)
                    .put("title", t.name + (if (se != null) "\n$file" else "") + "\n👤 ${o.optInt("seeders")} 💾 $size ⚙️ ${o.optString("site")}")
                    .put("behaviorHints", JSONObject().put("bingeGroup", "torrentio|" + o.optString("res")).put("filename", file))
            }
        return json(JSONObject().put("streams", JSONArray(streams)))
    }

    fun knaben(r: Req): Res? {
        if (r.method != "POST") return null
        val q = JSONObject(r.text)
        val by = if (q.optString("order_by") == "seeders") "seeders" else "date"
        val hits = list(r.host, "hits.json").filter { matches(it.getString("title"), q.optString("query")) }
            .sortedBy { it.optString(by).padStart(30, '0') }.let { if (q.optString("order_direction") == "asc") it else it.reversed() }
        val from = q.optInt("from").coerceAtMost(hits.size)
        val page = hits.subList(from, minOf(hits.size, from + q.optInt("size", 150))).map { h ->
            JSONObject().put("title", h.getString("title")).put("hash", torrent(h, h.getString("title")).hash)
                .put("bytes", h.optLong("bytes")).put("seeders", h.optInt("seeders")).put("date", h.optString("date"))
                .put("category", h.optString("category"))
        }
        return json(JSONObject().put("hits", JSONArray(page)).put("total", JSONObject().put("value", hits.size)))
    }
}
