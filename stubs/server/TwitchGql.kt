/*
 * Stand-in server (not part of the app): Twitch. GQL (POST gql.twitch.tv/gql) answers each operation,
 * told by the query's root field, from the channel catalogue stubs/sites/gql.twitch.tv/channels.json
 * (login, displayName, live: {title, viewers, game} or null, ads):
 *   streams (live channels by viewers), game (a category's live channels, null if unknown),
 *   games (categories by the sum of their viewers), users (by login, stream null when offline),
 *   searchFor (logins or names holding the query), streamPlaybackAccessToken (a signed token, null if unknown).
 * Usher (usher.ttvnw.net/api/channel/hls/<login>.m3u8) checks the token's signature and channel
 * (403), answers 404 for an offline channel, else a master over the HLS loop; a channel with "ads" carries
 * a stitched ad at the head of its site/web copy, and its other copies carry none.
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Answers Twitch GQL and usher requests by rereading the channel catalogue on every call, so
 * catalogue edits apply at once. The GQL operation is taken from the first word after the query's
 * opening brace. The usher master points its variants at this object's own /playlist paths. Those
 * media playlists carry a stitched ad only for site/web copies of an "ads" channel, and then only
 * in the segment whose number equals the current two-second slot.
 */
object TwitchGql {
    private fun channels() = JSONArray(File(StandIn.stubs, "sites/gql.twitch.tv/channels.json").readText())
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun img(what: String) = "https://www.twitch.tv/img/$what.png"
    private fun game(name: String) = JSONObject().put("name", name).put("displayName", name)
    private fun edges(nodes: List<JSONObject>, key: String = "node") = JSONObject().put("edges", JSONArray(nodes.map { JSONObject().put(key, it) }))
    private fun sign(value: String) = Catalogue.sha1("stand-in:$value")

    private fun stream(c: JSONObject, withBroadcaster: Boolean = true): JSONObject = c.getJSONObject("live").let { l ->
        JSONObject().put("title", l.optString("title")).put("viewersCount", l.optInt("viewers"))
            .put("previewImageURL", img("preview-" + c.getString("login"))).put("game", game(l.optString("game")))
            .apply { if (withBroadcaster) put("broadcaster", user(c, false)) }
    }

    private fun user(c: JSONObject, withStream: Boolean = true): JSONObject = JSONObject().put("login", c.getString("login"))
        .put("displayName", c.optString("displayName")).put("profileImageURL", img("avatar-" + c.getString("login")))
        .apply { if (withStream) put("stream", if (c.isNull("live")) JSONObject.NULL else stream(c, false)) }

    fun handle(r: Req): Res? {
        // The body is parsed as one JSON object, so a batched array of operations, which Twitch
        // GQL accepts, fails here.
        val body = JSONObject(r.text)
        val v = body.optJSONObject("variables") ?: JSONObject()
        val all = channels()
        val live = all.filter { !it.isNull("live") }.sortedByDescending { it.getJSONObject("live").optInt("viewers") }
        fun inGame(g: String) = live.filter { it.getJSONObject("live").optString("game").equals(g, true) }
        // Only the query text is read, so a request sent as a persisted-query hash without query
        // text gets null here and the "unknown operation" error, unlike Twitch GQL, which runs
        // persisted queries.
        val op = Regex("\\{\\s*(\\w+)").find(body.optString("query"))?.groupValues?.get(1)
        val data = JSONObject()
        when (op) {
            "streams" -> data.put(op, edges(live.take(v.optInt("n", 30)).map { stream(it) }))
            "game" -> data.put(op, inGame(v.optString("g")).takeIf { it.isNotEmpty() }
                ?.let { JSONObject().put("streams", edges(it.take(v.optInt("n", 30)).map { c -> stream(c) })) } ?: JSONObject.NULL)
            "games" -> data.put(op, edges(live.map { it.getJSONObject("live").optString("game") }.distinct()
                .map { g -> game(g).put("viewersCount", inGame(g).sumOf { it.getJSONObject("live").optInt("viewers") }).put("boxArtURL", img("box-$g")) }
                .sortedByDescending { it.getInt("viewersCount") }.take(v.optInt("n", 24))))
            "users" -> data.put(op, JSONArray((0 until (v.optJSONArray("l")?.length() ?: 0)).map { i ->
                all.firstOrNull { it.getString("login").equals(v.getJSONArray("l").getString(i), true) }?.let { user(it) } ?: JSONObject.NULL
            }))
            "searchFor" -> data.put(op, JSONObject().put("channels", edges(all.filter {
                it.getString("login").contains(v.optString("q"), true) || it.optString("displayName").contains(v.optString("q"), true)
            }.map { JSONObject().put("login", it.getString("login")) }, "item")))
            "streamPlaybackAccessToken" -> data.put(op, all.firstOrNull { it.getString("login").equals(v.optString("l"), true) }?.let {
                val value = JSONObject().put("channel", it.getString("login")).put("player_type", v.optString("t"))
                    .put("platform", v.optString("p")).put("expires", System.currentTimeMillis() / 1000 + 1200).toString()
                JSONObject().put("value", value).put("signature", sign(value))
            } ?: JSONObject.NULL)
            else -> return Res(200, JSONObject().put("errors", JSONArray().put(JSONObject().put("message", "unknown operation $op"))).toString())
        }
        return Res(200, JSONObject().put("data", data).toString())
    }

    fun usher(r: Req): Res? {
        Regex("/playlist/(\\w+)/(\\w+)/(\\w+)/(\\d+)\\.m3u8").matchEntire(r.path)?.let { m ->
            val (login, type, platform, h) = m.destructured
            val ads = channels().firstOrNull { it.getString("login") == login }?.optBoolean("ads") == true && type == "site" && platform == "web"
            return Res(200, HlsLoop.media(h.toInt(), true, { "https://usher.ttvnw.net/hls/$h/$it.ts" }) { k ->
                if (ads && k == System.currentTimeMillis() / 2000)
                    "#EXT-X-DATERANGE:ID=\"stitched-ad-$k\",CLASS=\"twitch-stitched-ad\",START-DATE=\"${java.time.Instant.now()}\",DURATION=2.000\n" to "Amazon|stand-in ad"
                else "" to "live"
            }, "application/vnd.apple.mpegurl")
        }
        val login = Regex("/api/channel/hls/(\\w+)\\.m3u8").matchEntire(r.path)?.groupValues?.get(1) ?: return null
        val token = JSONObject(r.param("token") ?: "{}")
        if (r.param("sig") != sign(r.param("token").orEmpty()) || !token.optString("channel").equals(login, true))
            return Res(403, "[{\"error\":\"Unauthorized\",\"error_code\":\"invalid_token\"}]")
        val c = channels().firstOrNull { it.getString("login").equals(login, true) }
        if (c == null || c.isNull("live")) return Res(404, "[{\"error\":\"Can not find channel\",\"error_code\":\"offline\"}]")
        val base = "https://usher.ttvnw.net/playlist/${c.getString("login")}/${token.optString("player_type")}/${token.optString("platform")}"
        return Res(200, HlsLoop.master({ "$base/$it.m3u8" }, { ",VIDEO=\"${it}p25\",FRAME-RATE=25.000" },
            { "#EXT-X-MEDIA:TYPE=VIDEO,GROUP-ID=\"${it}p25\",NAME=\"${it}p\",AUTOSELECT=YES,DEFAULT=YES\n" }), "application/vnd.apple.mpegurl")
    }
}
