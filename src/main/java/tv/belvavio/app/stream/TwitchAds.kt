package tv.belvavio.app.stream

import android.util.Log
import tv.belvavio.app.data.Twitch

/**
 * Swaps a Twitch master playlist that carries an ad for a copy of the same variant fetched
 * as one of the other public clients in [KINDS], when one of those copies has no ad.
 */
class TwitchAds(private val login: String) {

    private val backups = HashMap<String, Backup>()
    private val failedAt = HashMap<String, Long>()

    fun clean(variant: String?, playlist: String): String {
        // With no variant name there is nothing to match in a backup, so the playlist is returned
        // unchanged even when it has an ad.
        if (variant != null && Twitch.hasAds(playlist)) {
            for ((type, platform) in KINDS) {
                val copy = runCatching { backupPlaylist(type, platform, variant) }.getOrNull() ?: continue
                if (!Twitch.hasAds(copy)) {
                    Log.i(TAG, "twitch ad on $login: playing the $platform/$type copy instead")
                    return copy
                }
            }
            Log.i(TAG, "twitch ad on $login: every copy has it")
        }
        return playlist
    }

    private class Backup(val master: String, val headers: Map<String, String>, val at: Long)

    /**
     * The backup copy of the rendition naming [video], or null when the fetch failed
     * recently or just now, or the backup names no such rendition.
     */
    private fun backupPlaylist(type: String, platform: String, video: String): String? {
        val key = "$platform/$type"
        val now = System.currentTimeMillis()
        // The lock is released across the fetch, so two calls at the same instant may
        // each fetch.
        var backup: Backup? = synchronized(this) {
            // A key with no recorded failure reads as failed at 0, which is always past the wait.
            // A failure at t skips that key until t + 60 s.
            if (now - (failedAt[key] ?: 0L) < RETRY_MS) return null
            backups[key]?.takeIf { now - it.at < FRESH_MS }
        }
        if (backup == null) {
            backup = try {
                val fetched = Twitch.resolve(login, type, platform)
                // Stamped with the time taken before the fetch, so the ten minutes of freshness
                // count from the request.
                Backup(Hls.text(fetched.url, fetched.headers), fetched.headers, now)
                    .also { synchronized(this) { backups[key] = it } }
            } catch (e: Exception) {
                synchronized(this) { failedAt[key] = now }
                return null
            }
        }
        // Only the rendition naming the video being played may stand in for it.
        val lines = backup.master.lines()
        val wanted = lines.indexOfFirst {
            // The quotes make the match exact: VIDEO="720p" does not match a line carrying
            // VIDEO="720p60".
            it.startsWith("#EXT-X-STREAM-INF") && "VIDEO=\"$video\"" in it
        }
        /**
         * When no line matched, wanted is -1 and this scans every line, but the result is then
         * discarded by the check below.
         */
        val uri = lines.drop(wanted + 1).firstOrNull { it.isNotBlank() && !it.startsWith("#") }
        return if (wanted >= 0 && uri != null) {
            try { Hls.text(uri.trim(), backup.headers) } catch (e: Exception) {
                // Forget the cached master so the next call fetches it afresh.
                synchronized(this) { backups.remove(key) }
                null
            }
        } else null
    }

    companion object {
        /**
         * Tried in this order; the first copy without an ad wins.
         */
        private val KINDS = listOf("embed" to "web", "site" to "android", "site" to "ios", "popout" to "web")
        private const val FRESH_MS = 10 * 60_000L
        private const val RETRY_MS = 60_000L
        private const val TAG = "BelvaVio"
    }
}
