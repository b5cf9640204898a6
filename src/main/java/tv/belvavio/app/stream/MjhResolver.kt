package tv.belvavio.app.stream

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import tv.belvavio.app.net.Http

/** Resolve one MJH channel: its master is a redirect chain, so follow redirects MANUALLY
 * with the otg UA (at most 6 hops), stopping at the final playlist. The returned headers
 * carry the same UA. */
object MjhResolver {
    /** otg's tvOS player UA, sent on every hop and with the media fetches. */
    const val UA =
        "otg/1.5.1 (AppleTv Apple TV 4; tvOS16.0; appletv.client) libcurl/7.58.0 OpenSSL/1.0.2o " +
            "zlib/1.2.11 clib/1.8.56"

    /** Shared, but with redirects OFF so we can read each Location and follow it ourselves with
     * the UA preserved. */
    private val noRedirects: OkHttpClient =
        Http.media.newBuilder().followRedirects(false).followSslRedirects(false).build()

    fun resolve(master: String): Resolved {
        var url = master
        // At most six requests. If the sixth still redirects, the loop ends and the call throws.
        repeat(6) {
            val req = Request.Builder().url(url).header("User-Agent", UA).build()
            noRedirects.newCall(req).execute().use { resp: Response ->
                if (resp.code in 300..399) {
                    val loc = resp.header("Location") ?: throw IOException("channel redirect without a location")
                    // Location may be relative, so it is resolved against the URL just requested.
                    url = Http.resolve(url, loc)
                    // Ends this hop only. use closes the response before the next request goes
                    // out.
                    return@repeat
                }
                if (!resp.isSuccessful) {
                    val why = if (resp.code == 403) "channel not available here (blocked outside Australia?)"
                        else "channel HTTP ${resp.code}"
                    throw IOException(why)
                }
                // Returns the final URL, so later fetches skip the redirect chain.
                return Resolved(url, mapOf("User-Agent" to UA, "Accept" to "*/*"))
            }
        }
        throw IOException("too many redirects")
    }
}
