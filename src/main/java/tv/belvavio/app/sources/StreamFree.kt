package tv.belvavio.app.sources

import java.io.IOException
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import tv.belvavio.app.model.Game
import tv.belvavio.app.model.LinkSupport
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.SourceRef
import tv.belvavio.app.model.Sport
import tv.belvavio.app.model.StreamLink
import tv.belvavio.app.net.Http
import tv.belvavio.app.stream.Resolved
import tv.belvavio.app.stream.UnsupportedHostException

/**
 * StreamFree.top — live sports streams from its JSON API, plus channel feeds
 * that carry no fixture in their name.
 *
 * Each player page embeds a small JS config (a _0x token pool + VARIANT/
 * QUALITY/SOURCE_SUFFIX parts). We pull those, fetch /get-stream-key/{key},
 * and assemble:
 *   origin   → https://streamfree.top/live/{variant}{quality}{suffix}/index.m3u8
 *   tiktok   → unsupported; the player shows an error.
 *   other    → https://streamfree.top/live-cdn/{...}/index.m3u8
 *   external → the external URL, used directly when it is an m3u8.
 */
object StreamFree {
    const val BASE = "https://streamfree.top"
    private const val CACHE_MS = 2 * 60 * 1000L

    private val CATEGORIES = mapOf(
        "soccer" to Sport.FOOTBALL, "basketball" to Sport.BASKETBALL,
        "hockey" to Sport.ICE_HOCKEY, "baseball" to Sport.BASEBALL,
        "football" to Sport.NFL, "racing" to Sport.MOTORSPORT,
        "tennis" to Sport.TENNIS, "cricket" to Sport.CRICKET,
        "combat" to Sport.MMA, // boxing split off below by league name
    )

    private val MINUTES = mapOf(
        Sport.FOOTBALL to 120L, Sport.BASKETBALL to 150L, Sport.ICE_HOCKEY to 170L,
        Sport.BASEBALL to 210L, Sport.NFL to 210L, Sport.MMA to 360L, Sport.BOXING to 360L,
    )

    private val VS = Regex("\\s+vs?\\.?\\s+", RegexOption.IGNORE_CASE)

    class Listing(val games: List<Game>, val channels: List<Pair<String, SourceRef>>)

    @Volatile
    private var cached: Pair<Long, Listing>? = null

    /**
     * Games plus StreamFree's channel feeds (names without a fixture shape
     * that have live sources right now).
     */
    suspend fun listing(now: Instant): Listing {
        // The cache is keyed on wall-clock time, not on `now`. Callers within two minutes share
        // one listing, and concurrent misses each fetch.
        cached?.let { (at, l) -> if (System.currentTimeMillis() - at < CACHE_MS) return l }
        val json = JSONObject(Http.text("$BASE/api/v1/streams", referer = "$BASE/"))
        val items = json.optJSONArray("streams") ?: JSONArray()
        val games = mutableListOf<Game>()
        val channels = mutableListOf<Pair<String, SourceRef>>()
        for (i in 0 until items.length()) {
            val s = items.optJSONObject(i) ?: continue
            val cat = s.optString("category")
            val key = s.optString("stream_key")
            if (key.isEmpty()) continue
            val name = Names.clean(s.optString("name"))
            if (name.isEmpty()) continue
            val league = Names.clean(s.optString("league"))
            // Combat is split by league name. Categories outside the map drop the item.
            val sport = if (cat == "combat" && league.contains("box", ignoreCase = true))
                Sport.BOXING else CATEGORIES[cat] ?: continue
            val ref = SourceRef(Source.STREAMFREE, "$BASE/player/$cat/$key")
            val hasTeams = name.contains(VS)
            if (!hasTeams) {
                // No fixture shape → TV channel. Only feeds running right now
                // are kept.
                val src = s.optJSONArray("live_sources")
                if ((src?.length() ?: 0) > 0) channels += name to ref
                continue
            }
            val (home, away) = Names.teams(name, teamSport = sport != Sport.MMA && sport != Sport.BOXING)
            // A missing, zero or negative timestamp puts kickoff at `now`.
            val kickoff = s.optLong("match_timestamp").takeIf { it > 0 }
                ?.let { Instant.ofEpochSecond(it) } ?: now
            // Tennis, cricket and motorsport have no entry and get 180 minutes. For example, an
            // NFL kickoff at 18:00 ends at 21:30.
            val mins = MINUTES[sport] ?: 180L
            var end = kickoff.plus(Duration.ofMinutes(mins))
            val src = s.optJSONArray("live_sources")
            // Feeds already up keep the game live for at least another half hour.
            if ((src?.length() ?: 0) > 0) end = maxOf(end, now.plus(Duration.ofMinutes(30)))
            games += Game(
                id = "streamfree:$key", sport = sport, home = home, away = away,
                competition = league.ifEmpty { sport.title },
                start = kickoff, end = end, refs = listOf(ref),
            )
        }
        // The result is only stamped after a full parse. A failed fetch or bad JSON throws and
        // leaves the old entry in place.
        return Listing(games, channels).also { cached = System.currentTimeMillis() to it }
    }

    /**
     * Append StreamFree channels whose name matches a DaddyLive channel label
     * to the games currently running.
     */
    fun addChannels(
        games: List<Game>,
        channels: List<Pair<String, SourceRef>>,
        now: Instant,
    ): List<Game> {
        if (channels.isEmpty()) return games
        // The channel name travels in the URL fragment so links() can label it
        val slots = channels.map { (name, ref) ->
            Regex("\\b${Regex.escape(name)}\\b", RegexOption.IGNORE_CASE) to
                ref.copy(url = ref.url + "#" + URLEncoder.encode(name, "UTF-8"))
        }
        return games.map { game ->
            if (!game.isLive(now)) return@map game
            // A DaddyLive ref with no '#' yields an empty label, which no slot matches.
            val daddy = game.refs.filter { it.source == Source.DADDYLIVE }
                .map { URLDecoder.decode(it.url.substringAfter('#', ""), "UTF-8") }
            val extra = slots.filter { (re, _) -> daddy.any(re::containsMatchIn) }.map { it.second }
            // A game with no matching channel is returned unchanged.
            if (extra.isEmpty()) game else game.copy(refs = game.refs + extra)
        }
    }

    private val SLOW_FEED = Regex("[3-9]$") // feeds ending in 3-9 are skipped

    suspend fun links(ref: String): List<StreamLink> {
        // addChannels may append a URL-encoded channel name after '#'. Without a '#' the label is
        // empty and the tag is plain "StreamFree".
        val label = URLDecoder.decode(ref.substringAfter('#', ""), "UTF-8")
        val url = ref.substringBefore('#')
        val cat = url.substringAfter("/player/").substringBefore('/')
        // The player URL has the form BASE/player/{cat}/{key}, so the key is its last segment.
        val key = url.substringAfterLast('/')
        val body = Http.text("https://streamfree.top/api/v1/sources/${URLEncoder.encode(key, "UTF-8")}", referer = "$BASE/")
        val json = JSONObject(body)
        // Prefer live_sources when it has entries, otherwise fall back to sources
        val opts = (json.optJSONArray("live_sources")?.takeIf { it.length() > 0 }
            ?: json.optJSONArray("sources") ?: JSONArray())
        val tag = if (label.isNotEmpty()) "$label (StreamFree)" else "StreamFree"
        // Entries are objects with a url, or bare strings; what follows the
        // stream key names the quality and variant.
        return (0 until opts.length())
            .map { opts.optJSONObject(it)?.optString("url") ?: opts.optString(it) }
            .map { it.substringAfterLast('/').removePrefix(key) }
            .filter { it.isNotEmpty() && !it.contains(SLOW_FEED) }
            .map { v ->
                val quality = v.substringBefore('p') + "p"
                val variant = v.substringAfter('p', "")
                StreamLink(
                    "$tag $quality" + (if (variant.isNotEmpty()) " $variant" else ""),
                    quality, "$BASE/embed/$cat/$key$v", Source.STREAMFREE, LinkSupport.SUPPORTED)
            }
    }

    private val KEY = Regex("const VARIANT = '([^']+)' \\+ QUALITY")
    private val QUALITY = Regex("const QUALITY = '([^']+)'")
    private val SUFFIX = Regex("const SOURCE_SUFFIX = '([^']*)'")
    private val TOKENS = Regex("const _0x = (\\{.*?\\});")
    private val LIVE = Regex("const IS_LIVE = (true|false)")

    /** Trailing quality/variant part (e.g. 720p1) of an embed URL. */
    private val VARIANT_END = Regex("\\d{3,4}p\\d*$")

    fun resolve(embedUrl: String): Resolved {
        // The player page of the same stream, without the quality/variant
        // part, serves as referer for the embed page.
        val parent = embedUrl.replace("/embed/", "/player/")
            .replace(VARIANT_END, "")
        val html = Http.textBlocking(embedUrl, referer = parent)
        // Only an explicit false stops here. A page without IS_LIVE carries on.
        if (LIVE.find(html)?.groupValues?.get(1) == "false")
            throw IOException("Stream not live yet")
        val variant = KEY.find(html)?.groupValues?.get(1)
            ?: throw UnsupportedHostException(Http.host(embedUrl))
        val quality = QUALITY.find(html)?.groupValues?.get(1)
            ?: throw UnsupportedHostException(Http.host(embedUrl))
        val suffix = SUFFIX.find(html)?.groupValues?.get(1) ?: ""
        val keyPart = variant + quality + suffix

        val config = JSONObject(Http.textBlocking(
            "$BASE/get-stream-key/${URLEncoder.encode(variant, "UTF-8")}",
            referer = embedUrl))
        val ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        if (config.optBoolean("is_external")) {
            val external = config.optString("external_url")
            if (!external.contains(".m3u8")) // only direct HLS URLs are playable
                throw UnsupportedHostException(Http.host(external))
            return Resolved(external, headers = mapOf(
                "User-Agent" to ua, "Referer" to embedUrl,
                "Origin" to BASE, "Accept" to "*/*"))
        }

        // A missing or empty server_name is treated as origin.
        val server = config.optString("server_name").ifEmpty { "origin" }
        val path = when (server) {
            "origin" -> "/live/"
            // tiktok feeds aren't supported
            "tiktok" -> throw IOException("This feed isn't supported yet")
            else -> "/live-cdn/"
        }
        var query = ""
        // The query is optional. If the pool is missing, fails to parse or has no entry for this
        // quality, the URL is built with no query.
        TOKENS.find(html)?.let { pool ->
            runCatching { JSONObject(pool.groupValues[1]).optJSONObject(quality) }
                .getOrNull()?.let {
                    query = "?_t=${it.optString("_t")}&_e=${it.optString("_e")}" +
                        "&_n=${it.optString("_n")}"
                }
        }
        // With variant "abc", quality "720p" and an empty suffix on origin, this gives BASE +
        // "/live/abc720p/index.m3u8" plus any query.
        val stream = BASE + path + keyPart + "/index.m3u8" + query
        return Resolved(stream, headers = mapOf(
            "User-Agent" to ua, "Referer" to embedUrl, "Origin" to BASE, "Accept" to "*/*"))
    }
}
