package tv.belvavio.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.hls.HlsManifest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.time.Instant
import java.util.Locale
import tv.belvavio.app.data.Repository
import tv.belvavio.app.data.Twitch
import tv.belvavio.app.model.Game
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.StreamLink
import tv.belvavio.app.net.Reports
import tv.belvavio.app.sources.FreeToAir
import tv.belvavio.app.stream.GsDataSource
import tv.belvavio.app.stream.LinkRanker
import tv.belvavio.app.stream.SessionCache
import tv.belvavio.app.stream.StreamSession

private const val MIN_AUTO_HEIGHT = 700

private const val STALL_REFRESH_S = 10
private const val STALL_SWITCH_S = 22
private const val FREEZE_WINDOW_MS = 5 * 60_000L
private const val FREEZES_TO_ASK = 3

const val NO_LINKS = "No working links yet. They're usually posted about 30 minutes before the start."

@Composable
fun RunSlot(slot: StreamSlot) {
    // Find links at first launch, and again whenever findRound changes.
    LaunchedEffect(slot, slot.findRound) { slot.findLinks() }
    // Each new `generation` re-opens the current route.
    LaunchedEffect(slot, slot.generation) { slot.openCurrent() }
    // Recovery watchdog for the running stream.
    LaunchedEffect(slot) { slot.watchdog() }
    LaunchedEffect(slot) { slot.watchAds() }
    LaunchedEffect(slot) { slot.followBroadcast() }
    // Keep the session's tokens fresh while there is a session.
    LaunchedEffect(slot, slot.session) {
        // A new session cancels the refresh loop for the previous one.
        slot.session?.let { s -> slot.keepTokensFresh(s) }
    }
    // Small notices auto-clear.
    LaunchedEffect(slot, slot.notice) {
        // Keyed on notice, so a newer notice restarts the four-second timer rather than being
        // cleared early.
        if (slot.notice != null) {
            delay(4_000)
            slot.notice = null
        }
    }
    DisposableEffect(slot) { onDispose { slot.release() } }
}

/** A rendition's resolution label, falling back to its bitrate when no height is known. */
fun qualityLabel(f: Format): String = when {
    // Media3 reports an unknown height as Format.NO_VALUE (-1), so only positive heights count.
    f.height > 0 -> "${f.height}p"
    // Locale.ENGLISH keeps a dot as the decimal separator on any device locale, so a bitrate of
    // 2_500_000 reads "2.5 Mbps".
    f.bitrate > 0 -> "%.1f Mbps".format(Locale.ENGLISH, f.bitrate / 1_000_000f)
    else -> "Standard"
}

/**
 * One panel of the live player: its player, the links it tries in order, and the session of the
 * link that is playing. [RunSlot] drives it while the panel is on screen.
 */
class StreamSlot(context: Context, val game: Game, private val given: List<StreamLink>?, startIndex: Int) {
    val player = GsDataSource.player(context).apply {
        // Auto quality keeps to HD renditions when the stream has them.
        trackSelectionParameters = trackSelectionParameters.buildUpon().setMinVideoSize(0, MIN_AUTO_HEIGHT).build()
        playWhenReady = true
    }
    /** Links in the order they are tried; null until found. */
    var links by mutableStateOf(given)
    private var index = startIndex
    var state by mutableStateOf<PState>(if (given == null) PState.FindingLinks else PState.Trying(startIndex))
    /** Bumped to look for links again. */
    var findRound by mutableIntStateOf(0)
    /** Bumped to open the current link afresh. */
    var generation by mutableIntStateOf(0)
    var session by mutableStateOf<StreamSession?>(null)
    var notice by mutableStateOf<String?>(null)
    /** Set after repeated freezes; OK takes it and moves to the next link. */
    var freezeOffer by mutableStateOf<String?>(null)
    private val tried = ArrayList<String>()
    private val freezes = ArrayList<Long>()

    init {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(s: Int) {
                if (s == Player.STATE_READY && state is PState.Trying) state = PState.Playing(index)
            }
            override fun onPlayerError(e: PlaybackException) = next()
        })
    }

    /** Finds the game's links when none were given, then opens the first. */
    suspend fun findLinks() {
        if (!given.isNullOrEmpty() && findRound == 0) return
        state = PState.FindingLinks
        val found = given ?: runCatching { Repository.playable(Repository.links(game)) }.orCancelled() ?: emptyList()
        if (found.isEmpty()) return fail()
        links = found
        index = 0
        generation++
    }

    /** Opens the current link: a warmed session when there is one, else a new one. */
    suspend fun openCurrent() {
        val link = links?.getOrNull(index) ?: return
        state = PState.Trying(index)
        tried += link.url
        freezeOffer = null
        // The player lets go of the old session first, so its loads don't fail against the closed one.
        player.stop()
        closeSession()
        val s = SessionCache.take(link.url)
            ?: runCatching { withContext(Dispatchers.IO) { StreamSession.open(link) } }.orCancelled()
        // The player is only touched on the main thread.
        withContext(Dispatchers.Main) {
            if (s == null) return@withContext next()
            session = s
            player.setMediaSource(GsDataSource.mediaSource(s, generation))
            player.prepare()
        }
    }

    /** Moves on to the next link, or fails when none is left. */
    private fun next() {
        if (++index < (links?.size ?: 0)) generation++ else fail()
    }

    private fun fail() {
        closeSession()
        player.stop()
        state = PState.Failed(NO_LINKS)
        Reports.failed(game.title, tried.toList())
    }

    /** Refreshes a stalled stream after [STALL_REFRESH_S] seconds and switches link after [STALL_SWITCH_S]. */
    suspend fun watchdog() {
        var stalled = 0
        while (true) {
            delay(1_000)
            if (state !is PState.Playing || player.playbackState != Player.STATE_BUFFERING) { stalled = 0; continue }
            if (++stalled == 1) froze()
            if (stalled == STALL_REFRESH_S) {
                notice = "Refreshing the stream…"
                session?.let { s -> withContext(Dispatchers.IO) { runCatching { s.refresh() } } }
            }
            if (stalled == STALL_SWITCH_S) switchLink()
        }
    }

    /** Counts a freeze; after [FREEZES_TO_ASK] within [FREEZE_WINDOW_MS] offers another link. */
    private fun froze() {
        val now = System.currentTimeMillis()
        freezes.removeAll { now - it > FREEZE_WINDOW_MS }
        freezes += now
        if (freezes.size >= FREEZES_TO_ASK && index + 1 < (links?.size ?: 0)) {
            freezeOffer = "This stream keeps freezing. Press OK to try another link."
        }
    }

    fun takeFreezeOffer() {
        freezeOffer = null
        freezes.clear()
        switchLink()
    }

    private fun switchLink() {
        links?.getOrNull(index)?.let { LinkRanker.slow(it.url) }
        notice = "Trying another link…"
        next()
    }

    /** Mutes Twitch ad breaks that no clean copy could replace. */
    suspend fun watchAds() {
        if (given?.firstOrNull()?.source != Source.TWITCH) return
        var inAd = false
        while (true) {
            delay(1_000)
            val m = player.currentManifest as? HlsManifest ?: continue
            // The window starts at the playlist's first segment.
            val at = player.currentPosition * 1000
            val ad = Twitch.isAdSegment(m.mediaPlaylist.segments.lastOrNull { it.relativeStartTimeUs <= at }?.title)
            if (ad != inAd) {
                inAd = ad
                player.volume = if (ad) 0f else 1f
                if (ad) notice = "Ad break"
            }
        }
    }

    /** When a free-TV broadcast ends, stays on the channel for the game that follows on it. */
    suspend fun followBroadcast() {
        while (true) {
            delay(60_000)
            val link = links?.getOrNull(index) ?: continue
            val end = link.airs.maxOfOrNull { it.endInclusive } ?: return
            if (Instant.now() < end) continue
            val next = runCatching { FreeToAir.nextOnChannel(link, Instant.now()) }.getOrNull() ?: return
            links = next
            index = next.indexOfFirst { it.url == link.url }.coerceAtLeast(0)
        }
    }

    /** Re-resolves the session on its timer, for links whose tokens expire. */
    suspend fun keepTokensFresh(s: StreamSession) {
        val every = s.refreshEveryMs ?: return
        while (true) {
            delay(every)
            withContext(Dispatchers.IO) { runCatching { s.refresh() } }
        }
    }

    /** The value, or null on failure; a cancellation goes on up. */
    private fun <T> Result<T>.orCancelled(): T? = onFailure { if (it is CancellationException) throw it }.getOrNull()

    private fun closeSession() {
        session?.close()
        session = null
    }

    fun release() {
        player.release()
        closeSession()
    }
}
