/*
 * Stand-in server (not part of the app): one server on this machine for every remote host the app names.
 * It listens on 127.0.0.1:443 (TLS, the certificate made by prepare.sh for every host in stubs/hosts) and :80,
 * and answers by Host header and path: /hls/ on any host is the HLS loop (HlsLoop), else a handler
 * registered for the host (see HANDLERS), else the static document under stubs/sites/<host>/<path>. Tests call StandIn.start(); main() runs it alone.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** One request as a handler sees it; [path] is decoded, [query] is raw. */
class Req(val method: String, val host: String, val path: String, val query: String?,
          val headers: Map<String, String>, val body: ByteArray) {
    val text: String get() = String(body)
    /** The decoded query (or form body) parameter [name]. */
    fun param(name: String): String? {
        val form = if (headers["content-type"].orEmpty().startsWith("application/x-www-form-urlencoded")) text else ""
        return "${query.orEmpty()}&$form".split('&').firstOrNull { it.substringBefore('=') == name }
            ?.substringAfter('=', "")?.let { URLDecoder.decode(it, "UTF-8") }
    }
}

/** An answer: status, body, content type and extra headers. */
class Res(val code: Int, val body: ByteArray, val type: String = "application/json",
          val headers: Map<String, String> = emptyMap()) {
    constructor(code: Int, text: String, type: String = "application/json") : this(code, text.toByteArray(), type)
}

/** Answers a request for its host, or null to fall through to the static documents. */
typealias Handler = (Req) -> Res?

object StandIn {
    /** stubs/ (documents under sites/) and target/stand-in/ (key store, trust store, HLS segments). */
    val stubs = File(System.getProperty("stubs.dir") ?: "stubs").absoluteFile
    val made = File(System.getProperty("stubs.made") ?: "target/stand-in").absoluteFile

    /** Handlers by host; a host without one only serves its static documents. */
    private val HANDLERS: Map<String, Handler> = mapOf(
        // The app's own host: the remote config, fetched as /config.json<minutes since the epoch>, and
        // the update feed (update.json) with its package; the mirror serves the same documents.
        "site.example" to { r -> if (r.path.startsWith("/config.json")) file(r, "/config.json") else null },
        "mirror.example" to { r -> file(r, if (r.path.startsWith("/config.json")) "/config.json" else r.path, "site.example") },
        "ntfy.sh" to Ntfy::handle,
        "api.torbox.app" to TorBoxApi::handle,
        "tor.box" to TorBoxApi::link,
        "v3-cinemeta.strem.io" to Catalogue::cinemeta,
        "api.tvmaze.com" to Catalogue::tvmaze,
        "torrentio.strem.fun" to Catalogue::torrentio,
        "api.knaben.org" to Catalogue::knaben,
        "gql.twitch.tv" to TwitchGql::handle,
        "usher.ttvnw.net" to TwitchGql::usher,
        // Posters, avatars, previews, box art: one picture for all.
        "images.metahub.space" to { r -> file(r, "/poster.png") },
        "www.twitch.tv" to { r -> if (r.path.startsWith("/img/")) file(r, "/poster.png", "images.metahub.space") else null },
    )

    /**
     * Starts the server once per JVM (also across Robolectric's class loaders, hence a system property).
     * If another process holds the ports (another test run), waits for them.
     */
    fun start() {
        val p = System.getProperties()
        if (p.putIfAbsent("stubs.standin", "starting") == null) {
            runCatching { bind() }.onFailure { p.remove("stubs.standin"); throw it }
            p["stubs.standin"] = "up"
        }
        while (p["stubs.standin"] == "starting") Thread.sleep(50)
        check(p["stubs.standin"] == "up") { "stand-in server did not start" }
    }

    private fun bind() {
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        val tls = SSLContext.getInstance("TLS").apply {
            val ks = KeyStore.getInstance("PKCS12")
            File(made, "server.p12").inputStream().use { ks.load(it, "standin".toCharArray()) }
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(ks, "standin".toCharArray()) }.keyManagers, null, null)
        }
        val lo = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
        val until = System.currentTimeMillis() + 600_000
        while (true) {
            val https = try { HttpsServer.create(InetSocketAddress(lo, 443), 64) } catch (e: BindException) { null }
            val http = https?.let { try { HttpServer.create(InetSocketAddress(lo, 80), 64) } catch (e: BindException) { it.stop(0); null } }
            if (http != null) {
                https.httpsConfigurator = HttpsConfigurator(tls)
                for (s in listOf(https, http)) { s.executor = pool; s.createContext("/") { serve(it) }; s.start() }
                return
            }
            if (System.currentTimeMillis() > until) throw BindException("ports 443/80 stay taken")
            Thread.sleep(500L + (Math.random() * 1000).toLong())
        }
    }

    private fun serve(ex: HttpExchange) { try {
        val h = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }
        val req = Req(ex.requestMethod, h["host"].orEmpty().substringBefore(':').lowercase(), ex.requestURI.path,
            ex.requestURI.rawQuery, h, ex.requestBody.readBytes())
        // A test counts the requests of one path: it sets stubs.count.<host><path> to 0, each request adds one.
        val count = "stubs.count.${req.host}${req.path}"
        synchronized(StandIn) { System.getProperty(count)?.let { System.setProperty(count, "${it.toInt() + 1}") } }
        var res = runCatching { Switches.alt(req) ?: (if (req.path.startsWith("/hls/")) HlsLoop.handle(req) else HANDLERS[req.host]?.invoke(req)) ?: file(req) }
            .getOrElse { Res(500, it.toString(), "text/plain") }
        // Byte ranges of any whole answer (segments are fetched in parallel ranges).
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(h["range"].orEmpty())
        if (range != null && res.code == 200) {
            val a = range.groupValues[1].toInt(); val n = res.body.size
            val b = minOf(range.groupValues[2].toIntOrNull() ?: (n - 1), n - 1)
            res = if (a >= n) Res(416, ByteArray(0), res.type, mapOf("Content-Range" to "bytes */$n"))
            else Res(206, res.body.copyOfRange(a, b + 1), res.type, res.headers + ("Content-Range" to "bytes $a-$b/$n"))
        }
        ex.responseHeaders["Accept-Ranges"] = "bytes"
        res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders["Content-Type"] = res.type
        val len = if (req.method == "HEAD") -1L else res.body.size.toLong().takeIf { it > 0 } ?: -1L
        ex.sendResponseHeaders(res.code, len)
        if (len > 0) ex.responseBody.write(res.body)
    } finally { ex.close() } }

    /**
     * The static document for [r]: stubs/sites/<host>/<path>?<raw query> if that file exists, else
     * .../<path>; a path ending in "/" or naming a folder serves its index.html; <path>.gz not found but
     * <path> found is gzipped on the fly. Text documents have their time stamps filled in (see [stamps]).
     * A file <path>.location (or <path>?<query>.location) is a redirect: 302 to the URL it holds.
     * No document: 404.
     */
    fun file(r: Req, path: String = r.path, host: String = r.host): Res {
        val base = File(stubs, "sites/" + host + path + if (path.endsWith("/")) "index.html" else "")
        listOfNotNull(r.query?.let { File(base.path + "?" + it + ".location") }, File(base.path + ".location")).firstOrNull { it.isFile }
            ?.let { return Res(302, ByteArray(0), "text/plain", mapOf("Location" to String(stamps(it)).trim())) }
        val f = listOfNotNull(r.query?.let { File(base.path + "?" + it) }, base, File(base, "index.html")).firstOrNull { it.isFile }
        if (f != null) return Res(200, stamps(f), type(f.name))
        val plain = File(base.path.removeSuffix(".gz"))
        if (base.name.endsWith(".gz") && plain.isFile) return Res(200, gzip(stamps(plain)), "application/gzip")
        return Res(404, "no document for $host$path", "text/plain")
    }

    private val STAMP = Regex("""\{\{t([+-]\d+[smhd])?(?:\|([^}@]*))?(?:@([^}]+))?}}""")

    /**
     * The bytes of [f]; in a text document each {{t±N<s|m|h|d>|format@zone}} becomes the time that far from
     * now (to the minute), so samples hold times around the moment they are read: no format gives ISO
     * (2026-03-15T09:00:00Z), "epoch" seconds, "ms" milliseconds, anything else a DateTimeFormatter
     * pattern in the zone (UTC unless given). E.g. {{t-1h|epoch}}, {{t+2h|yyyyMMddHHmmss Z}}, {{t|yyyy-MM-dd@Australia/Sydney}}.
     */
    fun stamps(f: File): ByteArray {
        val b = f.readBytes()
        if (!String(b, Charsets.ISO_8859_1).contains("{{t") || type(f.name).matches(Regex("(video|image)/.*|.*(gzip|archive)"))) return b
        val now = Instant.now().truncatedTo(ChronoUnit.MINUTES)
        return STAMP.replace(String(b)) { m ->
            val (shift, format, zone) = m.destructured
            val unit = mapOf('s' to 1L, 'm' to 60L, 'h' to 3600L, 'd' to 86400L)
            val t = now.plusSeconds(if (shift.isEmpty()) 0 else shift.dropLast(1).toLong() * unit.getValue(shift.last()))
            when (format) {
                "" -> t.toString(); "epoch" -> "${t.epochSecond}"; "ms" -> "${t.toEpochMilli()}"
                else -> DateTimeFormatter.ofPattern(format).withZone(ZoneId.of(zone.ifEmpty { "UTC" })).format(t)
            }
        }.toByteArray()
    }

    fun gzip(b: ByteArray): ByteArray = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(b) } }.toByteArray()

    fun type(name: String) = when (name.substringBefore('?').substringAfterLast('.', "")) {
        "json" -> "application/json"; "html", "htm", "php" -> "text/html"; "xml" -> "text/xml"
        "m3u8" -> "application/vnd.apple.mpegurl"; "ts" -> "video/mp2t"; "gz" -> "application/gzip"
        "js" -> "application/javascript"; "png" -> "image/png"; "jpg" -> "image/jpeg"; "mkv" -> "video/x-matroska"
        "apk" -> "application/vnd.android.package-archive"; else -> "text/plain"
    }
}

/** Runs the stand-in alone (from the project folder, after `mvn test-compile`; see stubs/README.md). */
fun main() {
    StandIn.start()
    println("stand-in server on 127.0.0.1:443 and :80")
    Thread.currentThread().join()
}
