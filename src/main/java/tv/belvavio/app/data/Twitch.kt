package tv.belvavio.app.data

import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import tv.belvavio.app.net.Http
import tv.belvavio.app.stream.Hls
import tv.belvavio.app.stream.Resolved

/**
 * Twitch. The metadata queries go through Twitch's GraphQL endpoint, sent with
 * a web Client-ID and a random device id.
 */
object Twitch {

    /** Client-ID sent with every GraphQL request. */
    private const val CLIENT_ID = "<twitch-client-id>"

    private const val GQL = "https://gql.twitch.tv/gql"

    data class Stream(
        val login: String,
        val name: String,
        val title: String,
        val category: String?,
        val viewers: Int,
        val preview: String?,
        val avatar: String?,
    )

    /**
     * name is the key category() takes; title is the display name.
     */
    data class Category(
        val name: String,
        val title: String,
        val viewers: Int,
        val boxArt: String?,
    )

    data class Channel(
        val login: String,
        val name: String,
        val avatar: String?,
        /** Non-null while they're live. */
        val live: Stream?,
    )

    /** One id per process. */
    private val deviceId =
        UUID.randomUUID().toString().replace("-", "")

    /**
     * streams() reads exactly these fields, so a field changed here must change there too.
     */
    private const val STREAM =
        "title viewersCount previewImageURL(width:440,height:248) " +
            "broadcaster{ login displayName profileImageURL(width:70) } game{ name displayName }"

    // ── metadata ───────────────────────────────────────────────────────────────

    suspend fun live(first: Int = 30): List<Stream> {
        val data = gql(
            "query(\$n:Int!){ streams(first:\$n, options:{broadcasterLanguages:[EN]}){ edges{ node{ $STREAM } } } }",
            JSONObject().put("n", first),
        )
        return streams(data.optJSONObject("streams"))
    }

    suspend fun category(name: String, first: Int = 30): List<Stream> {
        val data = gql(
            "query(\$g:String!,\$n:Int!){ game(name:\$g){ streams(first:\$n, options:{broadcasterLanguages:[EN]}){ edges{ node{ $STREAM } } } } }",
            JSONObject().put("g", name).put("n", first),
        )
        // An unknown game gives a null game and so an empty list, not an error.
        return streams(data.optJSONObject("game")?.optJSONObject("streams"))
    }

    /** The games listing, with viewer counts and box art. */
    suspend fun categories(first: Int = 24): List<Category> {
        val data = gql(
            "query(\$n:Int!){ games(first:\$n){ edges{ node{ name displayName viewersCount boxArtURL(width:144,height:192) } } } }",
            JSONObject().put("n", first),
        )
        return nodes(data.optJSONObject("games")?.optJSONArray("edges")).map {
            Category(
                name = it.optString("name"),
                title = it.optString("displayName"),
                viewers = it.optInt("viewersCount"),
                boxArt = it.optString("boxArtURL").ifEmpty { null },
            )
        }
    }

    /**
     * Batch lookup: one request for all of them, and `stream` comes back null
     * for anyone offline, so offline channels are still listed.
     */
    suspend fun channels(logins: List<String>): List<Channel> {
        // An empty list would be a wasted request, so it returns before calling out.
        if (logins.isEmpty()) return emptyList()
        val data = gql(
            "query(\$l:[String!]){ users(logins:\$l){ login displayName profileImageURL(width:70) " +
                "stream{ title viewersCount previewImageURL(width:440,height:248) game{ name displayName } } } }",
            JSONObject().put("l", JSONArray(logins)),
        )
        val users = data.optJSONArray("users") ?: return emptyList()
        // Null entries are skipped, so fewer channels than logins may come back.
        return (0 until users.length()).mapNotNull { users.optJSONObject(it) }.map { u ->
            val login = u.optString("login")
            val avatar = u.optString("profileImageURL").ifEmpty { null }
            val name = u.optString("displayName")
            val live = u.optJSONObject("stream")?.let { s ->
                Stream(
                    login = login,
                    name = name,
                    title = s.optString("title"),
                    category = s.optJSONObject("game")?.optString("displayName"),
                    viewers = s.optInt("viewersCount"),
                    preview = s.optString("previewImageURL").ifEmpty { null },
                    avatar = avatar,
                )
            }
            // The same name and avatar go into the live Stream, so the two always agree.
            Channel(login = login, name = name, avatar = avatar, live = live)
        }
    }

    suspend fun search(query: String): List<Channel> {
        val data = gql(
            "query(\$q:String!){ searchFor(userQuery:\$q, platform:\"web\"){ channels{ edges{ item{ ... on User { login } } } } } }",
            JSONObject().put("q", query),
        )
        val edges = data.optJSONObject("searchFor")?.optJSONObject("channels")?.optJSONArray("edges")
        // Empty logins are dropped before the cap, so up to 20 real logins reach the batch lookup.
        val logins = (0 until (edges?.length() ?: 0))
            .mapNotNull { edges?.optJSONObject(it)?.optJSONObject("item")?.optString("login")?.ifEmpty { null } }
            .take(20)
        // Resolve through the one batched lookup, so live-ness comes from the same place.
        return channels(logins).sortedBy { it.live == null } // live channels first
    }

    // ── resolve ────────────────────────────────────────────────────────────────

    /**
     * Channel login → playable master-playlist URL, signed with the channel's
     * playback access token. The playlist is fetched once here so that a
     * channel that isn't live fails right away.
     */
    fun resolve(login: String, playerType: String = "site", platform: String = "web"): Resolved {
        // This call blocks and makes two network requests, so it must run off the main thread. A
        // null token means no such channel.
        val token = gqlBlocking(
            "query(\$l:String!,\$p:String!,\$t:String!){ " +
                "streamPlaybackAccessToken(channelName:\$l, params:{platform:\$p, playerBackend:\"mediaplayer\", playerType:\$t}){ value signature } }",
            JSONObject().put("l", login).put("p", platform).put("t", playerType),
        ).optJSONObject("streamPlaybackAccessToken")
            ?: throw IOException("$login isn't a Twitch channel")

        // linkedMapOf keeps the query string in this order. Only the values are URL-encoded, as
        // UTF-8; the keys go in as written.
        val qs = linkedMapOf(
            "sig" to token.optString("signature"),
            "token" to token.optString("value"),
            "allow_source" to "true",
            "fast_bread" to "true",
            "player_backend" to "mediaplayer",
            "playlist_include_framerate" to "true",
            "supported_codecs" to "avc1",
            "p" to (100000..999999).random().toString(),
        ).entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }

        // The login is lowercased only in the path; the token query above used it as given.
        val url = "https://usher.ttvnw.net/api/channel/hls/${login.lowercase()}.m3u8?$qs"

        val headers = mapOf(
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
            "Origin" to "https://www.twitch.tv",
            "Referer" to "https://www.twitch.tv/",
        )

        try {
            // The playlist text is thrown away. It is fetched only so that a dead channel fails
            // here rather than in the player.
            Hls.text(url, headers)
        } catch (e: IOException) {
            // Usher answers 404 when the channel has no broadcast, so that status is matched by
            // its text in the message. Any other failure keeps its own message, which may be null.
            throw IOException(if ((e.message ?: "").contains("404")) "$login isn't live right now" else e.message)
        }

        return Resolved(url, headers)
    }

    /**
     * True if the playlist carries stitched ads or segments whose EXTINF title
     * is something other than "live".
     */
    fun hasAds(playlist: String): Boolean =
        "stitched-ad" in playlist || Regex("""#EXTINF:[\d.]+,(?!live\s*$)\S""", RegexOption.MULTILINE).containsMatchIn(playlist)

    /**
     * An ad segment's [title] is text; a real one's is blank or "live".
     */
    fun isAdSegment(title: String?): Boolean =
        !title.isNullOrBlank() && title.trimEnd() != "live"

    // ── internals ──────────────────────────────────────────────────────────────

    private fun streams(conn: JSONObject?): List<Stream> =
        nodes(conn?.optJSONArray("edges")).mapNotNull { n ->
            val b = n.optJSONObject("broadcaster") ?: return@mapNotNull null
            // Reached only when a broadcaster is present; nodes without one were dropped.
            Stream(
                login = b.optString("login"),
                name = b.optString("displayName"),
                title = n.optString("title"),
                category = n.optJSONObject("game")?.optString("displayName"),
                viewers = n.optInt("viewersCount"),
                preview = n.optString("previewImageURL").ifEmpty { null },
                avatar = b.optString("profileImageURL").ifEmpty { null },
            )
        }

    /**
     * A null array, a non-object edge or an edge with no node is skipped, so the result may be
     * shorter than the edges.
     */
    private fun nodes(edges: JSONArray?): List<JSONObject> =
        (0 until (edges?.length() ?: 0)).mapNotNull { edges?.optJSONObject(it)?.optJSONObject("node") }

    /**
     * Runs the blocking request on Dispatchers.IO whatever the caller's dispatcher.
     */
    private suspend fun gql(query: String, variables: JSONObject): JSONObject =
        withContext(Dispatchers.IO) { gqlBlocking(query, variables) }

    private fun gqlBlocking(query: String, variables: JSONObject): JSONObject {
        val req = Request.Builder()
            .url(GQL)
            .post(JSONObject().put("query", query).put("variables", variables).toString()
                .toRequestBody("application/json".toMediaType()))
            .header("Client-ID", CLIENT_ID)
            .header("Device-ID", deviceId)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .build()

        // use closes the response on every path, including the throws.
        Http.client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code} from Twitch")
            // A missing body becomes "", which JSONObject rejects with a JSONException, not an
            // IOException.
            val body = JSONObject(r.body?.string() ?: "")
            // GraphQL can answer 200 with an errors array. Only the first error's message is
            // raised, and it wins even when partial data came back.
            body.optJSONArray("errors")?.optJSONObject(0)?.let {
                throw IOException("Twitch: ${it.optString("message")}")
            }
            return body.optJSONObject("data") ?: throw IOException("Twitch sent nothing back")
        }
    }
}
