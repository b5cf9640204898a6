package tv.belvavio.app.stream

/**
 * Signing of DaddyLive premium edge playlists ("https://<edge>/premium<id>/index.m3u8"). The app
 * holds no signing key for any URL, so every URL goes out as it is and every text comes back as it is.
 */
object DliveToken {
    /** A playlist URL as it is fetched, and the key its text is unsealed with ("" for none). */
    class Signed(val url: String, val key: String)

    private val EDGE = Regex("^https?://[^/]+/premium\\d+/index\\.m3u8")

    /** Whether [url] is a premium edge playlist. */
    fun isEdgePlaylist(url: String): Boolean = EDGE.containsMatchIn(url)

    /** [url] signed for fetching with [headers]. */
    fun sign(url: String, headers: Map<String, String>): Signed = Signed(url, "")

    /** Drops the token held for [url], so the next [sign] starts afresh. */
    fun forget(url: String) {}

    /** Playlist [text] unsealed with [key]. */
    fun unseal(text: String, key: String): String = text
}
