package tv.belvavio.app.stream

import java.io.IOException
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request
import org.json.JSONObject
import tv.belvavio.app.net.Http

/**
 * The video hosts that can be played directly - one extractor per host:
 *   - ok.ru: a data-options blob on its embed page.
 *   - Dailymotion: its public metadata endpoint.
 *   - Brightcove ("Official"): the playback API, with the policy key read from the player.
 */
object VideoHosts {

    enum class Kind(val title: String) { OKRU("ok.ru"), DAILYMOTION("Dailymotion"), BRIGHTCOVE("Official") }

    fun kind(url: String): Kind? = when {
        OKRU_ID.containsMatchIn(url) -> Kind.OKRU
        // The id pattern also matches a bare video= parameter, so the link must name
        // Dailymotion's host as well.
        ("dailymotion." in url || "dai.ly/" in url) && DAILYMOTION_ID.containsMatchIn(url) -> Kind.DAILYMOTION
        BRIGHTCOVE_ID.containsMatchIn(url) -> Kind.BRIGHTCOVE
        else -> null
    }

    fun resolve(url: String): Resolved = when (kind(url)) {
        // Cannot be null: kind() returned this value only because the same pattern matched.
        Kind.OKRU -> okru(OKRU_ID.find(url)!!.groupValues[1])
        Kind.DAILYMOTION -> dailymotion(DAILYMOTION_ID.find(url)!!.groupValues[1])
        Kind.BRIGHTCOVE -> brightcove(
            BRIGHTCOVE_ID.find(url)!!.run { Triple(groupValues[1], groupValues[2], groupValues[3]) },
        )
        null -> throw UnsupportedHostException(Http.host(url))
    }

    /** Brightcove's own player page for a video. */
    fun brightcoveUrl(account: String, player: String, videoId: String) =
        "https://players.brightcove.net/$account/${player}_default/index.html?videoId=$videoId"

    private val OKRU_ID = Regex("ok\\.ru/video(?:embed)?/(\\d+)")
    private val DAILYMOTION_ID = Regex("(?:dailymotion\\.com/(?:embed/)?video/|dai\\.ly/|[?&]video=)([a-zA-Z0-9]+)")
    private val BRIGHTCOVE_ID = Regex(
        "players\\.brightcove\\.net/(\\d+)/([A-Za-z0-9_-]+)_default/index\\.html\\?videoId=(\\d+)",
    )

    // Policy keys read from each player's script, keyed by account/player.
    private val policyKeys = HashMap<String, String>()

    private fun brightcove(ids: Triple<String, String, String>): Resolved {
        val (account, player, id) = ids
        // No lock is held across the script fetch, so concurrent first calls may each fetch it;
        // the last to finish sets the cached key.
        val key = synchronized(policyKeys) { policyKeys["$account/$player"] } ?: run {
            val js = Http.textBlocking("https://players.brightcove.net/$account/${player}_default/index.min.js")
            // Two spellings of the key appear in player scripts; the unquoted property form is
            // tried first.
            val fresh = (Regex("policyKey:\"([^\"]+)\"").find(js)
                ?: Regex("\"policy_key\"\\s*:\\s*\"([^\"]+)\"").find(js))?.groupValues?.get(1)
                ?: throw IOException("the official player changed")
            synchronized(policyKeys) { policyKeys["$account/$player"] = fresh }
            fresh
        }
        val json = Http.textBlocking(
            "https://edge.api.brightcove.com/playback/v1/accounts/$account/videos/$id",
            headers = mapOf("Accept" to "application/json;pk=$key"),
        )
        val sources = JSONObject(json).optJSONArray("sources")
            ?.let { a -> (0 until a.length()).mapNotNull(a::optJSONObject) }.orEmpty()
        // Only an https HLS source without key_systems qualifies.
        val play = sources.firstOrNull {
            it.optString("src").startsWith("https")
                && it.optJSONObject("key_systems") == null
                && (it.optString("type").contains("mpegurl", true) || it.optString("src").contains(".m3u8"))
        } ?: throw IOException(if (sources.isEmpty()) "that video isn't available here" else "that video is copy-protected")
        return Resolved(
            play.optString("src"),
            mapOf(
                "User-Agent" to
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
            ),
        )
    }

    private fun okru(id: String): Resolved {
        val page = Http.textBlocking("https://ok.ru/videoembed/$id")
        val opts = Regex("data-options=\"([^\"]+)\"").find(page)?.groupValues?.get(1)
            ?: throw IOException("that ok.ru video has been taken down")
        // The attribute value is HTML-escaped, so it is unescaped before it is parsed as JSON.
        val md = JSONObject(Http.unescape(opts)).optJSONObject("flashvars")
            ?: throw IOException("ok.ru changed its player")
        // metadata comes either as an object or as a JSON string. An empty string parses as {},
        // which leaves no videos.
        val meta = md.optJSONObject("metadata") ?: JSONObject(md.optString("metadata").ifEmpty { "{}" })
        val videos = meta.optJSONArray("videos")?.let { a -> (0 until a.length()).mapNotNull(a::optJSONObject) }.orEmpty()
        // If two entries share a name, the later one's url is kept.
        val byName = videos.associate { it.optString("name") to it.optString("url") }
        // The manifest URL is preferred. Otherwise the first non-empty url is taken, from "full"
        // down to "mobile".
        val hls = meta.optString("hlsManifestUrl").takeIf { it.isNotEmpty() }
            ?: listOf("full", "hd", "sd", "low", "lowest", "mobile")
                .firstNotNullOfOrNull { byName[it]?.takeIf { u -> u.isNotEmpty() } }
            ?: throw IOException("that ok.ru video isn't available")
        return Resolved(
            hls,
            mapOf(
                "User-Agent" to
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
                "Referer" to "https://ok.ru/",
                "Origin" to "https://ok.ru",
            ),
        )
    }

    private fun dailymotion(id: String): Resolved {
        val direct = mapOf(
            "User-Agent" to
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
            "Referer" to "https://www.dailymotion.com/",
            "Origin" to "https://www.dailymotion.com",
        )
        // Cookies set by the metadata request are sent along with the playback request.
        val (json, cookie) = Http.client.newCall(
            Request.Builder().url("https://www.dailymotion.com/player/metadata/video/$id")
                .headers(direct.toHeaders()).build(),
        ).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} from Dailymotion")
            // Keeps only each cookie's name=value, so "a=1; Path=/" and "b=2; HttpOnly" become
            // "a=1; b=2".
            resp.body?.string().orEmpty() to
                resp.headers("Set-Cookie").joinToString("; ") { it.substringBefore(";") }
        }
        val meta = JSONObject(json)
        meta.optJSONObject("error")?.let {
            throw IOException("Dailymotion: " + it.optString("title").ifEmpty { "video unavailable" })
        }
        // Only the first entry under qualities.auto is used.
        val url = meta.optJSONObject("qualities")?.optJSONArray("auto")?.optJSONObject(0)
            ?.optString("url")?.takeIf { it.isNotEmpty() }
            ?: throw IOException("that Dailymotion video isn't available")
        // When the metadata response set no cookies, no Cookie header is sent.
        return Resolved(url, if (cookie.isEmpty()) direct else direct + ("Cookie" to cookie))
    }
}
