package tv.belvavio.app.net

import android.os.Build
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends a short message per failed playback - channel plus the URLs that were tried - to the
 * ntfy topic named by the remote config. Best-effort and silent: failures are swallowed.
 * Throttled: one report per channel per 2h, at most one per 10min app-wide.
 */
object Reports {
  private var lastAt = 0L
  private var lastWhat = ""

  /** Reports that [what] could not be played after trying the URLs in [tried]. */
  fun failed(what: String, tried: List<String>) {
    val topic = RemoteConfig.reportsTopic ?: return // no declared target -> nothing to send
    val now = System.currentTimeMillis()
    synchronized(this) {
      if (now - lastAt < 10 * 60_000) return
      if (what == lastWhat && now - lastAt < 2 * 3_600_000) return
      lastAt = now; lastWhat = what
    }
    val msg = buildString {
      append("Couldn't play: ").append(what).append('\n')
      tried.forEach { append("").append(it).append('\n') }
      append("BelvaVio 0.5.32 on ${Build.MANUFACTURER} ${Build.MODEL}")
    }
    Thread {
      runCatching {
        Http.client.newCall(Request.Builder().url("https://ntfy.sh/$topic")
          .header("Title", "BelvaVio: playback failed")
          .header("Tags", "")
          .post(msg.toRequestBody("text/plain; charset=utf-8".toMediaType())).build()
        ).execute().close()
      }
    }.apply { isDaemon = true; name = "gs-report" }.start()
  }
}
