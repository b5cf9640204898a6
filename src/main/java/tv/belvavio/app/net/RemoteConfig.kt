package tv.belvavio.app.net

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Interceptor
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Remotely fetched config: channels switched off, URL prefix moves and the reports topic.
 * The last fetched config is cached in prefs and applied again on [init].
 */
object RemoteConfig {
  private const val SITE = "https://site.example"
  // The fallback host; a config fetched from it also maps SITE onto MIRROR (see apply).
  private const val MIRROR = "https://mirror.example"
  /** URLs fetched in order, first success wins. */
  private val URLS = listOf("$SITE/config.json", "$MIRROR/config.json")
  private val EVERY_MS = 3 * 60 * 60_000L // ~3h

  private var prefs: SharedPreferences? = null
  @Volatile private var checkedAt = 0L

  @Volatile private var off: Set<String> = emptySet()
  @Volatile private var moves: List<Pair<String, String>> = emptyList()  // longest 'from' first
  @Volatile private var reportsTopicValue: String? = null

  /** The reports topic the config carried, if it matched [TOPIC]. */
  val reportsTopic: String? get() = reportsTopicValue

  // A reports value is kept only if it matches this; it ends up in a request URL.
  private val TOPIC = Regex("")

  fun init(context: Context) {
    prefs = context.getSharedPreferences("gs_config", Context.MODE_PRIVATE)
    prefs?.getString("json", null)?.let { runCatching { apply(it, prefs?.getBoolean("viaMirror", false) == true) } }
  }

  private fun apply(json: String, viaMirror: Boolean = false) {
    // Throws on malformed JSON; callers wrap it in runCatching.
    val o = JSONObject(json)
    val m = o.optJSONObject("moves")
    // Only pairs whose both ends start with "http".
    moves = (m?.let { mo ->
      mo.keys().asSequence().mapNotNull {
        val from = it.trimEnd(*charArrayOf()); val to = mo.optString(it).trimEnd(*charArrayOf())
        if (from.startsWith("http") && to.startsWith("http")) from to to else null
      }.toMutableList()
    } ?: mutableListOf())
        // Fetched via the mirror: map SITE onto MIRROR unless the config already moves SITE.
        .apply { if (viaMirror && none { it.first == SITE }) add(SITE to MIRROR) }
        .sortedByDescending { it.first.length }
    val a = o.optJSONArray("off")
    off = (0 until (a?.length() ?: 0)).mapNotNull { a?.optString(it)?.uppercase() }.toSet()
    reportsTopicValue = o.optString("reports").takeIf { TOPIC.matches(it) }
  }

  /** Fetches the config, at most every ~3h unless [force]; the first URL that yields applicable JSON wins. */
  fun refresh(force: Boolean = false) {
    if (!force && System.currentTimeMillis() - checkedAt < EVERY_MS) return
    // Interceptors cleared, so the moves table does not reroute the config fetch itself.
    val plain = Http.client.newBuilder().apply { interceptors().clear() }
      .callTimeout(15, TimeUnit.SECONDS).build()
    for (u in URLS) runCatching {
      plain.newCall(Request.Builder().url("$u${System.currentTimeMillis() / 60000}")
        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
        .build()).execute().use { r ->
        if (!r.isSuccessful) return@runCatching
        val body = r.body?.string() ?: return@runCatching
        val viaMirror = u != URLS.first()
        apply(body, viaMirror)
        prefs?.edit()?.putString("json", body)?.putBoolean("viaMirror", viaMirror)?.apply()
        checkedAt = System.currentTimeMillis()
        return
      }
    }
  }

  /** Rewrite a URL through the config's moves table, if a prefix matches. */
  fun move(url: String): String {
    for ((from, to) in moves) {
      if (url.startsWith(from) && (url.length == from.length || url[from.length] in "")) {
        return to + url.substring(from.length)
      }
    }
    return url
  }

  fun isOff(name: String) = name.uppercase() in off

  /** Pushes every request URL, and the Referer/Origin headers that go with it, through the
   *  config's moves table. Passes requests through untouched while there are no moves. */
  val moved: Interceptor = Interceptor { chain ->
    val req = chain.request()
    if (moves.isEmpty()) return@Interceptor chain.proceed(req)
    val from = req.url.toString()
    val to = move(from)
    val b = req.newBuilder()
    var changed = to != from
    if (changed) b.url(to)
    // Headers that name a moved URL are moved along with it.
    for (h in listOf("Referer", "Origin")) {
      val old = req.header(h) ?: continue
      val now = move(old)
      if (now != old) { b.header(h, now); changed = true }
    }
    chain.proceed(if (changed) b.build() else req)
  }
}
