/*
 * Fetches one page of full-match replays for a competition from the AFL video feed and turns each
 * usable entry into a Replay. The feed is read on the IO dispatcher through a blocking HTTP call.
 * Each entry's mediaId becomes a single Brightcove server under one "Full match" video. Its title,
 * stage, date and thumbnail are tidied for display along the way.
 */
package tv.belvavio.app.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tv.belvavio.app.net.Http
import tv.belvavio.app.stream.VideoHosts

/**
 * AFL full-match replays from AFL.com.au's video API, played through Brightcove.
 */
object AflReplays {

    private const val FEED = "https://aflapi.afl.com.au/content/afl/video/en"
    private const val PLAYER = "BRIGHTCOVE_PLAYER_ID"
    private const val ACCOUNT = "BRIGHTCOVE_ACCOUNT_ID"
    private const val PAGE = 24

    private val headers = mapOf("Origin" to "https://www.afl.com.au")
    private val DAY = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)
    // Round-type words, to reclaim the match's stage from the description.
    private val STAGE =
        Regex("(?i)\\b(?:round \\d+|opening round|wildcard round|qualifying final|elimination final|semi[- ]final|preliminary final|grand final)\\b")

    suspend fun list(site: Replays.Site, page: Int): List<Replays.Replay> = withContext(Dispatchers.IO) {
        // Callers count pages from 1 but the feed counts from 0, so page 1 requests page=0. The
        // feed is filtered to the replay tag and the site's competition reference.
        val query = "pageSize=$PAGE&page=${page - 1}&tagNames=ProgramCategory:Match%20Replays" +
            "&references=AFL_COMPETITION:${site.where}"
        val body = Http.textBlocking("$FEED?$query", "https://www.afl.com.au/", headers)
        // A body without a "content" array yields an empty list, but a body that is not JSON makes
        // the JSONObject constructor throw.
        val content = JSONObject(body).optJSONArray("content") ?: return@withContext emptyList()

        (0 until content.length()).mapNotNull { index -> content.optJSONObject(index) }.mapNotNull { entry ->
            val mediaId = entry.optString("mediaId")
            // An entry without a mediaId has nothing to play, so it is dropped.
            if (mediaId.isEmpty()) return@mapNotNull null
            val description = entry.optString("description").ifEmpty { null }
            // A missing or unparseable date becomes null and simply drops out of meta.
            val date = runCatching {
                DAY.format(Instant.parse(entry.optString("date")).atZone(ZoneId.systemDefault()))
            }.getOrNull()
            val url = "https://www.afl.com.au/video/${entry.optLong("id")}/${entry.optString("titleUrlSegment")}"
            // "Replay: A v B" becomes "A v B"; a title without the marker is kept whole.
            val title = entry.optString("title").substringAfter("Replay:").trim()
            // Takes the first round-type phrase in the description, so "...the grand final..."
            // gives "Grand final".
            val stage = description?.let { STAGE.find(it)?.value }?.replaceFirstChar { it.uppercase() }
            // Stage and date are joined with a middle dot. If only one is present it stands alone,
            // and if neither is present the result is an empty string.
            val meta = listOfNotNull(stage, date).joinToString(" \u00b7 ")
            val thumb = entry.optString("thumbnailUrl").ifEmpty { entry.optString("imageUrl") }.ifEmpty { null }
            val servers = listOf(
                Replays.Server(VideoHosts.Kind.BRIGHTCOVE, listOf(VideoHosts.brightcoveUrl(ACCOUNT, PLAYER, mediaId)))
            )
            Replays.Replay(site, url, title, meta, thumb, listOf(Replays.Video("Full match", servers)), description)
        }
    }
}
