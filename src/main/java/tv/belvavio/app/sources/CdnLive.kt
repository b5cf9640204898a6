package tv.belvavio.app.sources

import java.io.IOException
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.util.Base64
import org.json.JSONObject
import tv.belvavio.app.model.Game
import tv.belvavio.app.model.LinkSupport
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.SourceRef
import tv.belvavio.app.model.StreamLink
import tv.belvavio.app.net.Http
import tv.belvavio.app.net.scan
import tv.belvavio.app.stream.Resolved

/**
 * Free-to-air channels from cdnlivetv.tv: the cached channel list, the catalogue built from it,
 * and the player-page stream resolver.
 */
object CdnLive {

    const val BASE = "https://cdnlivetv.tv"
    private const val LIST = "$BASE/api/v1/channels/?user=cdnlivetv&plan=free"
    private const val LIST_TTL_MS = 10 * 60_000L

    /** One channel: its name, the player page, and the JSON status flag. */
    class Channel(val name: String, val player: String, val online: Boolean)

    @Volatile private var cached: Pair<Long, List<Channel>>? = null

    /** The one list call behind both the catalogue and the guide merge, cached ten minutes. */
    suspend fun channels(maxAgeMs: Long = LIST_TTL_MS): List<Channel> {
        // An expired or missing entry falls through to a fresh fetch. Fetch and parse errors
        // propagate to the caller, and the old entry stays in place.
        cached?.let { if (System.currentTimeMillis() - it.first < maxAgeMs) return it.second }
        val json = JSONObject(Http.text(LIST, referer = "$BASE/"))
        val out = mutableListOf<Channel>()
        // A reply without "channels" returns empty and is not cached, so the next call fetches
        // again.
        val arr = json.optJSONArray("channels") ?: return emptyList()
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            val name = c.optString("name").trim()
            val url = c.optString("url")
            if (name.isNotEmpty() && url.isNotEmpty()) out += Channel(name, url, c.optString("status") == "online")
        }
        // An empty but well-formed list is cached like any other.
        cached = System.currentTimeMillis() to out
        return out
    }

    /** Country code from the name's last word (before any bracket tag), or null for names we can't place. */
    fun country(name: String): String? {
        // "Nine News AU [FHD]" gives "AU". Names whose last word is not in COUNTRY give null, and
        // "IE" is filed under "UK".
        val code = name.substringBefore(" [").trim().substringAfterLast(' ')
        return COUNTRY[code]
    }

    /** Display name without quality-tag debris: "Nine News AU [FHD]" -> "Nine News AU". */
    fun displayName(name: String): String =
        name.replace(QUALITY, " ").replace(Regex("\\s+"), " ").trim()

    /**
     * The placeable channels. Known sports channels get their number from SPORTS and sort first;
     * the other channels, online ones only, are numbered from 1000 in list order.
     */
    suspend fun catalogue(): List<FtaChannel> {
        // A failed fetch yields an empty catalogue instead of an exception.
        val list = runCatching { channels() }.getOrDefault(emptyList())
        val seen = HashSet<String>()
        val sportPicks = mutableListOf<FtaChannel>()
        val picks = mutableListOf<FtaChannel>()
        var serial = 1000
        for (c in list) {
            val cc = country(c.name) ?: continue
            // Dedup is by the raw name, so the first entry in list order wins.
            if (ChannelTag.foreign(c.name) || !seen.add(c.name)) continue
            var sportNumber: Int? = null
            // The first matching pattern wins, so order matters. "Fox Sports 501 Cricket" is kept
            // off 501 by the lookahead and reaches 508.
            for ((pat, base) in SPORTS) {
                val m = pat.find(c.name) ?: continue
                // "Stan Sport 3" gives 530 + 3 = 533, and "ESPN AU" gives 580 + 0. Patterns
                // without a group always add 0.
                sportNumber = base + (m.groupValues.getOrNull(1)?.toIntOrNull() ?: 0)
                break
            }
            if (sportNumber == null && !c.online) continue // not a known sports channel and offline: skip
            val display = displayName(c.name)
            // "Nine News AU" becomes "cdn-nine-news-au". Names that differ only in quality tags
            // share one id.
            val id = "cdn-" + display.lowercase().replace(Regex("[^a-z0-9]+"), "-")
            // The serial advances only for non-sports channels, so their numbers stay consecutive.
            val number = sportNumber ?: serial++
            val fta = FtaChannel(id, number, display, cc,
                if (sportNumber != null) setOf(ChCategory.SPORT) else ChannelTag.categories(display),
                null, c.player, emptyList(), Source.CDNLIVE)
            if (sportNumber != null) sportPicks += fta else picks += fta
        }
        // Sports channels sort by number, and the rest keep list order.
        return sportPicks.sortedBy { it.number } + picks
    }

    /**
     * Adds CDNLive refs to games that are live or start within the hour: each DADDYLIVE channel is
     * matched by country and first guide key to an online CDNLive channel.
     */
    suspend fun addChannels(games: List<Game>, now: Instant): List<Game> {
        val list = runCatching { channels() }.getOrDefault(emptyList()).filter { it.online }
        if (list.isEmpty()) return games
        val index = HashMap<String, Channel>()
        for (c in list) {
            val iso = country(c.name) ?: continue
            // Only the first guide key is indexed. putIfAbsent keeps the earliest online channel
            // per country and key.
            for (key in ChannelGuide.keys(c.name).take(1)) index.putIfAbsent("$iso:$key", c)
        }
        return games.map { g ->
            if (!g.isLive(now) && g.start.isAfter(now.plusSeconds(3600))) return@map g
            val tv = g.refs.filter { it.source == Source.DADDYLIVE }
                .map { ref -> URLDecoder.decode(ref.url.substringAfter('#', ""), "UTF-8") }
            val extra = tv.mapNotNull { channel ->
                val iso = ChannelTag.country(channel).ifEmpty { return@mapNotNull null }
                index["$iso:${ChannelGuide.keys(channel).firstOrNull() ?: return@mapNotNull null}"]
            }.distinct().map { c ->
                SourceRef(Source.CDNLIVE, c.player + "#" + URLEncoder.encode(displayName(c.name), "UTF-8"))
            }
            if (extra.isEmpty()) g else g.copy(refs = g.refs + extra)
        }
    }

    fun link(ref: String): StreamLink {
        val url = ref.substringBefore('#')
        // Refs have the form "player#encoded-name". A missing or empty name falls back to
        // "cdnlivetv".
        val name = URLDecoder.decode(ref.substringAfter('#', ""), "UTF-8")
            .ifEmpty { "cdnlivetv" }
        return StreamLink(name, "HD", url, Source.CDNLIVE, LinkSupport.SUPPORTED)
    }

    // The player page builds its stream URL by joining decoder calls over Base64 pieces;
    // the pieces and the join are read straight from the page.
    private val PIECE = Regex("""var (\w+)='([A-Za-z0-9+/=_-]*)';""")
    private val JOIN = Regex("""var \w+=((?:\w+\(\w+\)\+?){3,});""")
    private val CALL = Regex("""\w+\((\w+)\)""")

    fun resolve(player: String): Resolved {
        // The fragment is dropped before the page is fetched and sent as Referer.
        val referer = player.substringBefore('#')
        val html = Http.textBlocking(referer, referer = "$BASE/")
        val pieces = linkedMapOf<String, String>()
        for (m in PIECE.scan(html)) pieces[m.groupValues[1]] = m.groupValues[2]
        val join = JOIN.find(html)?.groupValues?.get(1)
            ?: throw IOException("cdnlivetv player changed")
        // Pieces are joined in the order the calls appear in the join expression, not the order
        // they are declared. Naming an unknown piece throws.
        val stream = CALL.scan(join).joinToString("") { m ->
            val v = pieces[m.groupValues[1]] ?: throw IOException("cdnlivetv player changed")
            decode(v)
        }
        // Output that is not a URL means the page layout no longer matches these patterns.
        if (!stream.startsWith("http")) throw IOException("cdnlivetv player changed")
        return Resolved(
            stream,
            mapOf(
                "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
                "Referer" to referer,
                "Origin" to "https://cdnlivetv.tv",
                "Accept" to "*/*",
            ),
        )
    }

    private fun decode(s: String): String {
        // Base64.getDecoder rejects '-' and '_', so the URL-safe alphabet is mapped to the
        // standard one first.
        var t = s.replace('-', '+').replace('_', '/')
        // A length of 6 gets (4 - 2) % 4 = 2 '=' characters. A length of 8 gets 0, because the
        // outer % 4 turns 4 into 0.
        t += "=".repeat((4 - t.length % 4) % 4)
        return String(Base64.getDecoder().decode(t), Charsets.UTF_8)
    }

    private val COUNTRY = mapOf(
        "UK" to "UK", "US" to "US", "AU" to "AU", "NZ" to "NZ", "CA" to "CA",
        "IE" to "UK",
    )
    private val QUALITY = Regex("\\b(FHD|UHD|HD)\\b|\\[[^]]*]")

    // Known sports channels and their base numbers; a digit captured from the name is added
    // to the base.
    private val SPORTS: List<Pair<Regex, Int>> = listOf(
        Regex("^Fox Sports 501\\b(?!.*Cricket)", RegexOption.IGNORE_CASE) to 501,
        Regex("^Fox Sports 502\\b", RegexOption.IGNORE_CASE) to 502,
        Regex("^Fox Sports 503\\b", RegexOption.IGNORE_CASE) to 503,
        Regex("^Fox Sports 505\\b", RegexOption.IGNORE_CASE) to 505,
        Regex("^Fox Sports 506\\b", RegexOption.IGNORE_CASE) to 506,
        Regex("^Fox Sports 507\\b", RegexOption.IGNORE_CASE) to 507,
        Regex("^Fox Sports 501 Cricket\\b", RegexOption.IGNORE_CASE) to 508,
        Regex("^Fox Sports News\\b", RegexOption.IGNORE_CASE) to 509,
        Regex("^beIN Sports (\\d) AU\\b", RegexOption.IGNORE_CASE) to 510,
        Regex("^Stan Sport (\\d+)", RegexOption.IGNORE_CASE) to 530,
        Regex("^Stan Sport AU Event (\\d+)", RegexOption.IGNORE_CASE) to 560,
        Regex("^Sky Sport Select NZ", RegexOption.IGNORE_CASE) to 570,
        Regex("^Sky Sport (\\d) NZ", RegexOption.IGNORE_CASE) to 570,
        Regex("^ESPN(?: (\\d))? .*AU$", RegexOption.IGNORE_CASE) to 580,
    )
}
