/*
 * Plays a title or a queue of parts in ExoPlayer on a TV-style Compose screen driven by remote
 * keys. The screen builds one player up front with its headers, buffering and track preferences,
 * then keeps mirrors of player state in Compose values that a listener and a 500 ms polling loop
 * update. Small helper functions share those same state holders: pending seeks, progress saves,
 * control visibility and reopening the queue. For series episodes it looks up skip markers and the
 * next episode, then shows a skip button, an Up Next card or an auto-advance countdown. Overlays
 * for controls, the options row, track menus and errors are drawn over the video surface.
 */
package tv.belvavio.app.ui

import android.content.Context
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import tv.belvavio.app.data.Cinemeta
import tv.belvavio.app.data.Credits
import tv.belvavio.app.net.Http
import tv.belvavio.app.stream.Memory
import tv.belvavio.app.stream.Resolved
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Brush
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import java.util.Locale
import kotlin.math.max

/**
 * Seconds the auto-advance countdown runs before the next episode starts.
 */
private const val UP_NEXT_COUNTDOWN = 10
/**
 * Fallback for how near the end the Up Next card opens when no credits length is known: 30 s
 * before the end.
 */
private const val UP_NEXT_MS = 30_000L
/**
 * Matched anywhere in a URL and case-insensitively, so the host can appear in any position; such
 * URLs get the longer HLS start buffers.
 */
private val OKRU_CDN = Regex("okcdn\\.ru|vkuser\\.net|ok\\.ru", RegexOption.IGNORE_CASE)

/**
 * Build a MediaItem, telling ExoPlayer the container up front when it can be
 * recognised from the URL.
 */
private fun mediaItem(r: Resolved): MediaItem {
    // The query string is dropped first, so a tokenised URL still matches by its path ending.
    val path = r.url.substringBefore('?')
    // Only HLS is named ahead of time; every other URL gets a null MIME type and is left to
    // ExoPlayer's own detection.
    val mime = when {
        path.endsWith(".m3u8") -> "application/x-mpegURL"
    else -> null
    }
    val builder = MediaItem.Builder().setUri(r.url)
    if (mime != null) builder.setMimeType(mime)
    return builder.build()
}

/** Progress key of part [i]: the title's own key for a single part, "key#i" for each of several. */
internal fun partKey(items: List<MediaItem>, screen: Screen.VodPlayer, i: Int): String =
    if (items.size == 1) screen.progressKey else "${screen.progressKey}#$i"

/** Saves where the current part is, once playback has started. */
internal fun save(player: ExoPlayer, vm: AppViewModel, started: MutableState<Boolean>, items: List<MediaItem>, screen: Screen.VodPlayer) {
    // Does nothing until started is true, so a failed or not-yet-started attempt never overwrites
    // a saved position. The key comes from the part now playing, so each part of a multi-part
    // title keeps its own spot.
    if (started.value) vm.progress.save(partKey(items, screen, player.currentMediaItemIndex), player.currentPosition, player.duration)
}

/** Shows the controls and restarts their hide timer. */
internal fun poke(lastInput: MutableLongState, showUi: MutableState<Boolean>) {
    // Stamping the time is what resets the hide timer, because the polling loop compares against
    // lastInput.
    lastInput.longValue = System.currentTimeMillis()
    showUi.value = true
}

/**
 * Flips playWhenReady rather than calling play or pause, and copies the new value into playing so
 * the controls and the auto-hide check see it at once.
 */
internal fun togglePlay(player: ExoPlayer, playing: MutableState<Boolean>, lastInput: MutableLongState, showUi: MutableState<Boolean>) {
    player.playWhenReady = !player.playWhenReady
    playing.value = player.playWhenReady
    poke(lastInput, showUi)
}

/** Moves the pending seek by [delta] ms; the screen's loop commits it once the keys stop. */
internal fun seekBy(
    player: ExoPlayer, seekTarget: MutableState<Long?>, position: MutableLongState, seekAt: MutableLongState,
    lastInput: MutableLongState, showUi: MutableState<Boolean>, delta: Long,
) {
    // An unknown duration (zero or less) leaves no upper bound, so a seek can still move forward
    // before the duration is known.
    val end = if (player.duration > 0) player.duration else Long.MAX_VALUE
    // Repeated presses build on the pending target, not the live position. For example, at 100,000
    // ms two +10,000 presses give 120,000, clamped into 0..duration.
    val target = ((seekTarget.value ?: player.currentPosition) + delta).coerceIn(0L, end)
    seekTarget.value = target
    // The bar jumps to the target immediately, and the polling loop leaves position alone while a
    // target is pending.
    position.longValue = target
    // Each press restarts the 650 ms quiet window the loop waits for before calling seekTo.
    seekAt.longValue = System.currentTimeMillis()
    poke(lastInput, showUi)
}

/** Loads the queue again at the same part and position. */
internal fun reopen(player: ExoPlayer, items: List<MediaItem>) {
    // Current part and position are read before the reset, so playback resumes where it stopped,
    // for example after Retry.
    player.setMediaItems(items, player.currentMediaItemIndex, player.currentPosition)
    player.prepare()
    player.playWhenReady = true
}

/**
 * No-op while no next episode is known. Pausing first keeps the old stream from playing on while
 * the view model moves on.
 */
internal fun playNextNow(vm: AppViewModel, screen: Screen.VodPlayer, player: ExoPlayer, next: MutableState<Cinemeta.Episode?>) {
    next.value?.let { player.pause(); vm.playNext(screen, it) }
}

/** Back closes Up Next, then the menu, then the controls, and only then leaves. */
private fun handleBack(
    showUpNext: Boolean, vm: AppViewModel, upNextDismissed: MutableState<Boolean>, menu: MutableState<Int?>,
    showUi: MutableState<Boolean>, error: MutableState<String?>,
) = when {
    // The card is only flagged dismissed; it stays closed for this screen even if the remaining
    // time keeps it eligible.
    showUpNext -> upNextDismissed.value = true
    menu.value != null -> menu.value = null
    // While an error panel is up, Back skips this branch and leaves the screen at once.
    showUi.value && error.value == null -> showUi.value = false
    else -> vm.back()
}

/** Saves the spot and goes back to the list of versions or servers. */
private fun pickOther(vm: AppViewModel, player: ExoPlayer, started: MutableState<Boolean>, items: List<MediaItem>, screen: Screen.VodPlayer) {
    // Saved before leaving so the list the user returns to resumes from here.
    save(player, vm, started, items, screen)
    vm.back()
}

/** Saves the spot and has this version or server marked as not working, so the next one is tried. */
private fun tryAnother(vm: AppViewModel, screen: Screen.VodPlayer, player: ExoPlayer, started: MutableState<Boolean>, items: List<MediaItem>) {
    // unsupported = false tells the view model the failure was not a format problem.
    save(player, vm, started, items, screen)
    vm.versionFailed(screen, unsupported = false)
}

/**
 * Plays a title: a single item, or a queue of parts with a part menu.
 */
@Composable
fun VodPlayerScreen(vm: AppViewModel, screen: Screen.VodPlayer) {
    // Read during composition because the remembered player and data sources below need it.
    val context = LocalContext.current
    val movie = screen.movie
    // Wording for prompts and the error panel: movies offer other versions, anything else other
    // servers.
    val kind = if (movie != null) "version" else "server"
    // Every part becomes a MediaItem up front, handed to the player as one list.
    val items = remember { screen.parts.map { mediaItem(it) } }

    // Built once per screen entry; the remember block never reruns, so header, buffer and track
    // settings only take effect for a new screen.
    val player = remember {
        // Headers come only from the first part and are applied to every part in the queue.
        // first() throws on an empty parts list, so a screen needs at least one part.
        val headers = screen.parts.first().headers
        val ua = headers["User-Agent"]
            ?: "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        // The User-Agent is removed from the extra headers because it is already set on the
        // factory, so it is not sent twice.
        val httpDs = OkHttpDataSource.Factory(Http.media)
            .setUserAgent(ua)
            .setDefaultRequestProperties(headers - "User-Agent")
        // Every media item goes through this HTTP stack and the PatientRetries load-error policy.
        val msf = DefaultMediaSourceFactory(context)
            .setDataSourceFactory(httpDs)
            .setLoadErrorHandlingPolicy(PatientRetries())
        // HLS and ok.ru streams wait for more buffered content before starting
        // and after a rebuffer than plain files do.
        val hlsServed = screen.parts.any { it.url.contains(".m3u8") || OKRU_CDN.containsMatchIn(it.url) }
        // Arguments are min buffer, max buffer, buffer needed to start and buffer needed after a
        // rebuffer, in ms. HLS-like sources wait for 8 s and 15 s instead of 2.5 s and 5 s.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(30_000, 120_000, if (hlsServed) 8_000 else 2_500, if (hlsServed) 15_000 else 5_000)
            // Cap the buffer size on low-memory devices.
            .apply { if (Memory.low) setTargetBufferBytes(48 * 1024 * 1024) }
            .build()
        // Adaptive arguments: 25 s buffered before stepping quality up, 25 s limit before stepping
        // down, 25 s kept after a discard, and only 70 % of the measured bandwidth counted as
        // usable.
        val selector = DefaultTrackSelector(
            context,
            AdaptiveTrackSelection.Factory(25_000, 25_000, 25_000, 0.7f),
        )
        // Extension renderers are used when present, with the platform's decoders still available.
        val renderers = DefaultRenderersFactory(context)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        // Seed the bandwidth estimate high so the first chunks are not fetched
        // at the low default estimate.
        val bandwidthMeter = DefaultBandwidthMeter.Builder(context)
            .setInitialBitrateEstimate(8_000_000L)
            .build()
        // Custom renderers, media sources, load control, bandwidth meter and track selector all
        // have to be passed at build time.
        val p = ExoPlayer.Builder(context, renderers)
            .setMediaSourceFactory(msf)
            .setLoadControl(loadControl)
            .setBandwidthMeter(bandwidthMeter)
            .setTrackSelector(selector)
            .build()
        // Prefer an English audio / text track when a source carries them.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguage("en")
            .setPreferredTextLanguage("en")
            .setSelectUndeterminedTextLanguage(true)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true) // start with subtitles OFF
            .build()
        // Silent debug mode mutes the audio.
        if (DebugFlags.silent) p.volume = 0f
        // Clamps a stale part number into range: 5 with three parts becomes 2, a negative one
        // becomes 0.
        val start = screen.startPart.coerceIn(0, items.lastIndex)
        // The start position applies to the chosen part, not the queue as a whole.
        p.setMediaItems(items, start, screen.startMs)
        p.playWhenReady = true
        // playWhenReady is already true, so playback starts as soon as enough is buffered.
        p.prepare()
        p
    }

    // Mirror of the player's playing state, changed by togglePlay and the listener and read by
    // auto-hide and the controls.
    val playing = remember { mutableStateOf(true) }
    // Starts true so the spinner shows before the first listener callback.
    val buffering = remember { mutableStateOf(true) }
    // Gates saves, the Up Next card and the skip button until playback has begun.
    val started = remember { mutableStateOf(false) }
    // Seeded with the resume point so the bar starts there instead of at 0.
    val position = remember { mutableLongStateOf(screen.startMs) }
    // Stays 0 until the player reports a positive duration; 0 hides the progress fill and the time
    // left.
    val duration = remember { mutableLongStateOf(0L) }
    val buffered = remember { mutableLongStateOf(0L) }
    // A non-null message opens the error panel and hides controls, menus and cards.
    val error = remember { mutableStateOf<String?>(null) }
    val showUi = remember { mutableStateOf(true) }
    // Time of the last key input, which the polling loop uses for the 4.5 s auto-hide.
    val lastInput = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Position a pending seek is heading to
    val seekTarget = remember { mutableStateOf<Long?>(null) }
    // Together with seekTarget, forms the pending-seek handshake with the polling loop.
    val seekAt = remember { mutableLongStateOf(0L) } // when the pending seek was last moved
    // null means no menu is open.
    val menu = remember { mutableStateOf<Int?>(null) }  // -1 for the options row, else a C.TRACK_TYPE_*
    // A counter that forces the track menus to rebuild when the listener bumps it.
    val tracksVersion = remember { mutableIntStateOf(0) }
    // Read after the remember block above has clamped and set the start part.
    val partIndex = remember { mutableIntStateOf(player.currentMediaItemIndex) } // the clamped start part
    // Shown when playback resumes somewhere other than the very start.
    val notice = remember {
        // Example: resuming part 2 at 95 s gives "Carrying on from part 2, " plus that time; part
        // 1 at 0 gives no notice.
        mutableStateOf(when {
            partIndex.intValue > 0 -> "Carrying on from part ${partIndex.intValue + 1}" +
                if (screen.startMs > 0) ", ${clock(screen.startMs)}" else ""
            screen.startMs > 0   -> "Carrying on from ${clock(screen.startMs)}"
            else -> null
        })
    }
    // Filled by the lookup effect below; null means there is no Up Next.
    val nextEpisode = remember { mutableStateOf<Cinemeta.Episode?>(null) }
    val upNextDismissed = remember { mutableStateOf(false) }
    val credits = remember { mutableStateOf<Credits.Info?>(null) }
    // Seconds shown on the card while auto-advance runs.
    val countdown = remember { mutableIntStateOf(UP_NEXT_COUNTDOWN) }
    // Retry count and timing, handed to the listener along with the error state.
    val retries = remember { mutableIntStateOf(0) }
    val retryAt = remember { mutableLongStateOf(0L) }

    // The listener updates most of the state above. The returned VodPlayerDisposable is what
    // Compose runs when this effect leaves composition.
    DisposableEffect(player) {
        val listener = VodPlayerListener(player, playing, movie, vm, screen, buffering, started, duration, items,
            nextEpisode, upNextDismissed, partIndex, notice, tracksVersion, kind, retryAt, retries, error)
        player.addListener(listener)
        VodPlayerDisposable(player, listener, vm, started, items, screen)
    }

    // Poll the player every 500 ms: progress bar, a save every 20 ticks (~10 s),
    // hiding the controls after 4.5 s without input, and committing a pending seek
    // once it has been left alone for 650 ms.
    LaunchedEffect(Unit) {
        // Counts 500 ms ticks; every 20th tick saves, about every 10 s.
        var autosaveTick = 0
        while (true) {
            delay(500)
            // Skipped while a seek is pending, so the bar keeps showing the target instead of
            // jumping back to the old position.
            if (seekTarget.value == null) position.longValue = player.currentPosition
            buffered.longValue = player.bufferedPosition
            // A zero or unknown duration never replaces an already known one.
            if (player.duration > 0) duration.longValue = player.duration
            autosaveTick++
            if (autosaveTick % 20 == 0) save(player, vm, started, items, screen)
            // Controls only hide while playing, not buffering, with no menu open, and after 4.5 s
            // without input.
            if (showUi.value && menu.value == null && playing.value && !buffering.value &&
                System.currentTimeMillis() - lastInput.longValue > 4500) {
                showUi.value = false
            }
            val s = seekTarget.value
            // Commits once presses stop for 650 ms; a burst of five presses makes a single seekTo.
            if (s != null && System.currentTimeMillis() - seekAt.longValue > 650) {
                // Clearing the target lets the loop update position from the player again.
                player.seekTo(s); position.longValue = s; seekTarget.value = null
            }
        }
    }

    // The notice clears itself after 4 s.
    LaunchedEffect(notice.value) {
        // Keyed on the notice text, so a new notice restarts the 4 s timer and a null one ends it.
        if (notice.value != null) { delay(4000); notice.value = null }
    }

    // Skip markers and the next episode, series only. A failure here costs
    // those features, never the player.
    LaunchedEffect(Unit) {
        // Movies without an episode, and non-movie screens, skip both lookups.
        val m = movie ?: return@LaunchedEffect
        val ep = m.episode ?: return@LaunchedEffect
        // Each lookup is wrapped on its own, so failing credits still allows the next-episode
        // lookup to run.
        runCatching {
            credits.value = vm.credits.lookup(m.title.id, ep.season, ep.number)
        }.onFailure { credits.value = null }
        runCatching { nextEpisode.value = vm.nextEpisode(m.title, ep) }
            .onFailure { nextEpisode.value = null }
    }

    // With no known duration, time left is treated as endless so the card never opens early.
    val left = if (duration.longValue > 0) duration.longValue - position.longValue else Long.MAX_VALUE
    // The up-next card opens once the credits start, or UP_NEXT_MS from the end.
    val creditsMs = credits.value?.lengthMs?.let { it + 1000 } ?: UP_NEXT_MS
    // Example: duration 3,600,000, position 3,575,000 gives left 25,000, which is within the
    // 30,000 fallback, so the card shows if nothing else blocks it.
    val showUpNext = nextEpisode.value != null && !upNextDismissed.value && started.value &&
        left <= creditsMs && error.value == null && menu.value == null
    // The first episode of a series has no recap to skip.
    val isPilot = movie?.episode?.let { it.season == 1 && it.number == 1 } == true
    // Intro or recap whose range the position is in.
    val marker = credits.value?.let { info ->
        listOfNotNull(
            info.recap?.takeIf { !isPilot }?.let { "Skip recap" to it },
            info.intro?.let { "Skip intro" to it },
        ).firstOrNull { (_, r) -> position.longValue in (r.first - 1000)..(r.last - 1500) }
    }
    // Hidden during a pending seek, and whenever Up Next, a menu or an error takes the spot.
    val showMarker = marker != null && started.value && error.value == null && menu.value == null &&
        !showUpNext && seekTarget.value == null
    // Untrusted or missing credits still show the card but never advance on their own.
    val autoNext = credits.value?.trusted == true

    // Count down and play the next episode, only when the credits data is trusted.
    LaunchedEffect(showUpNext, autoNext) {
        // Because showUpNext is a key, dismissing the card or seeking back restarts this effect,
        // and the early return ends the countdown.
        if (!showUpNext || !autoNext) return@LaunchedEffect
        // 10, 9, ... 1, one per second, then the next episode plays.
        for (i in UP_NEXT_COUNTDOWN downTo 1) {
            countdown.intValue = i
            delay(1000)
        }
        playNextNow(vm, screen, player, nextEpisode)
    }

    // Uses the values from this composition, so Back sees the current card and menu state.
    BackHandler { handleBack(showUpNext, vm, upNextDismissed, menu, showUi, error) }

    val focus = remember { FocusRequester() }
    // Take key focus back whenever no panel or error is open.
    LaunchedEffect(menu.value, error.value) {
        // Keyed on both, so closing a menu or clearing an error gives focus back to the key
        // handler.
        if (menu.value == null && error.value == null) {
            // requestFocus can throw if the requester is not attached yet; that case is ignored.
            try { focus.requestFocus() } catch (_: Throwable) {}
        }
    }

    // Preview key events go to a handler rebuilt with the current values on each recomposition,
    // before any child sees them.
    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(focus)
            .onPreviewKeyEvent(
                VodPlayerKeyHandler(showUpNext, showMarker, player, marker, menu, error, vm, screen, nextEpisode,
                    position, playing, lastInput, showUi, seekTarget, seekAt)::onKeyEvent
            )
            .focusable()
    ) {
        // The Compose spinner below is shown instead of the view's own.
        VideoSurface(player, PlayerView.SHOW_BUFFERING_NEVER, Modifier.fillMaxSize())

        // Shown only while showUpNext holds; it moves up to 150 dp when the controls are visible
        // so both fit.
        nextEpisode.value?.takeIf { showUpNext }?.let { ep ->
            Column(
                Modifier.align(Alignment.BottomEnd)
                    .padding(end = 40.dp, bottom = if (showUi.value) 150.dp else 40.dp)
                    .widthIn(max = 460.dp)
                    .background(Color(0xF2061024), RoundedCornerShape(12.dp))
                    .border(2.dp, GS.blue, RoundedCornerShape(12.dp))
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Auto mode shows the countdown; otherwise it shows whole seconds left, so 25,400
                // ms reads 25, never below 0.
                Text(
                    "UP NEXT · ${if (autoNext) countdown.intValue else (left / 1000).coerceAtLeast(0)}s",
                    style = Type.eyebrow.copy(color = GS.blue, fontSize = 12.sp),
                )
                Text(
                    "S${ep.season} E${ep.number} · ${ep.name}",
                    style = Type.body.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text("OK to play now  ·  Back to keep watching", style = Type.small.copy(fontSize = 13.sp))
            }
        }

        // Sits in the same corner as the Up Next card; showMarker already excludes the case where
        // both would show.
        marker?.takeIf { showMarker }?.let { (label, _) ->
            Row(
                Modifier.align(Alignment.BottomEnd)
                    .padding(end = 40.dp, bottom = if (showUi.value) 150.dp else 40.dp)
                    .background(Color(0xF2061024), RoundedCornerShape(10.dp))
                    .border(2.dp, GS.blue, RoundedCornerShape(10.dp))
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(label, style = Type.body.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold))
                Text(
                    "OK",
                    Modifier.background(GS.blue, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
                    style = Type.small.copy(color = GS.onBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold),
                )
            }
        }

        // Error takes priority over the spinner.
        if (buffering.value && error.value == null) {
            Column(Modifier.align(Alignment.Center), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(Modifier.size(46.dp), color = GS.blue, strokeWidth = 4.dp)
                // The label only shows before the first playback; a mid-play rebuffer shows the
                // spinner alone.
                if (!started.value) Text("Starting ${screen.label}…", style = Type.body.copy(color = GS.soft))
            }
        }

        notice.value?.let {
            Text(it, Modifier.align(Alignment.TopEnd).padding(28.dp).background(Color(0xCC061024), RoundedCornerShape(8.dp)).padding(horizontal = 14.dp, vertical = 8.dp), style = Type.body.copy(fontWeight = FontWeight.SemiBold))
        }

        // Controls stay up while paused, and give way to panels and errors.
        if ((showUi.value || !playing.value) && error.value == null && menu.value == null) {
            // Example: part index 1 of 3 items gives the label plus " · part 2 of 3".
            val partLabel = screen.label + if (items.size > 1) " · part ${partIndex.intValue + 1} of ${items.size}" else ""
            ControlsBar(screen, partLabel, position.longValue, duration.longValue, buffered.longValue,
                playing.value,
                seekTarget.value != null,
                Modifier.align(Alignment.BottomCenter))
        }

        val openMenu = menu.value
        // -1 is the options row; the track menus use the C.TRACK_TYPE value as their menu id.
        if (openMenu == -1) {
            // Reading tracksVersion here makes this recompose when tracks change; the comparison
            // itself is always true.
            val hasSubtitles = tracksVersion.intValue >= 0 &&
                player.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT }
            val audioTracks = player.currentTracks.groups.count { it.type == C.TRACK_TYPE_AUDIO }
            // An Audio button only appears when there is more than one audio group to choose from.
            val anyAudio = audioTracks > 1
            // Previous and next part callbacks are null at the ends of the queue, which removes
            // those buttons. Each saves the current part first, then starts the other part from 0.
            OptionsRow(hasSubtitles, anyAudio,
                { menu.value = C.TRACK_TYPE_AUDIO }, { menu.value = C.TRACK_TYPE_TEXT },
                if (partIndex.intValue > 0) {
                    { save(player, vm, started, items, screen); player.seekTo(partIndex.intValue - 1, 0L); menu.value = null; poke(lastInput, showUi) }
                } else null,
                if (partIndex.intValue < items.lastIndex) {
                    { save(player, vm, started, items, screen); player.seekTo(partIndex.intValue + 1, 0L); menu.value = null; poke(lastInput, showUi) }
                } else null,
                { player.seekTo(0, 0L); menu.value = null; poke(lastInput, showUi) },
                if (movie != null) "Other versions" else "Other servers",
                { pickOther(vm, player, started, items, screen) },
                Modifier.align(Alignment.BottomCenter))
        } else if (openMenu == C.TRACK_TYPE_AUDIO || openMenu == C.TRACK_TYPE_TEXT) {
            // The menu rebuilds its choices when tracksVersion changes; picking one closes the
            // menu and restarts the hide timer.
            TrackMenu(player, openMenu, tracksVersion.intValue, { menu.value = null; poke(lastInput, showUi) },
                Modifier.align(Alignment.CenterEnd))
        }

        // This panel is drawn last, so it is on top of every other overlay.
        error.value?.let { msg ->
            Column(Modifier.align(Alignment.Center).widthIn(max = 560.dp)
                .background(GS.rail, RoundedCornerShape(14.dp)).padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text("Couldn't play this $kind", style = Type.h1.copy(fontSize = 20.sp))
                Text(msg, style = Type.body.copy(color = GS.soft))
                // Remembered inside the panel, so it is created again each time the panel appears.
                val tryAnotherFocus = remember { FocusRequester() }
                // The 100 ms wait lets the button attach before focus is requested.
                LaunchedEffect(Unit) { delay(100); try { tryAnotherFocus.requestFocus() } catch (_: Throwable) {} }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    GsButton("Try another $kind", { tryAnother(vm, screen, player, started, items) }, Modifier.focusRequester(tryAnotherFocus), primary = true)
                    // Clearing the error first brings the normal overlays back while the queue
                    // reloads in place.
                    GsButton("Retry", { error.value = null; reopen(player, items) })
                }
            }
        }
    }
}

/**
 * Draws title, part label, a progress bar with a buffered layer and the elapsed and remaining
 * times, from plain values passed in.
 */
@Composable
private fun ControlsBar(
    screen: Screen.VodPlayer,
    label: String,
    position: Long,
    duration: Long,
    buffered: Long,
    playing: Boolean,
    seeking: Boolean,
    modifier: Modifier,
) {
    // The gradient darkens the bottom so white text stays readable over the video.
    Column(
        modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xE6000814))))
            .padding(start = 40.dp, end = 40.dp, top = 60.dp, bottom = 26.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(if (playing) GsIcons.play else GsIcons.pause, null, Modifier.size(22.dp), tint = Color.White)
            Column(Modifier.weight(1f)) {
                Text(
                    screen.heading, style = Type.h1.copy(fontSize = 22.sp), maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                screen.subheading?.let {
                    Text(
                        it, style = Type.body.copy(color = GS.soft), maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Text(label, style = Type.small.copy(color = GS.soft, fontSize = 13.sp))
        }
        // Progress track: the buffered fill sits under the played fill.
        Box(Modifier.fillMaxWidth().height(6.dp)
            .background(Color(0x40FFFFFF), RoundedCornerShape(3.dp))) {
            if (duration > 0) {
                val f = duration.toFloat()
                // Fractions are clamped to 0..1. For example, 90,000 ms buffered of 3,600,000
                // fills 2.5 % of the track.
                Box(Modifier.fillMaxWidth((buffered / f).coerceIn(0f, 1f)).height(6.dp)
                    .background(Color(0x66FFFFFF), RoundedCornerShape(3.dp)))
                // Drawn after the buffered fill so it sits on top; it turns white while a seek is
                // pending.
                Box(Modifier.fillMaxWidth((position / f).coerceIn(0f, 1f)).height(6.dp)
                    .background(if (seeking) Color.White else GS.blue, RoundedCornerShape(3.dp)))
            }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            Text(clock(position), style = Type.body.copy(fontWeight = FontWeight.SemiBold))
            Spacer(Modifier.weight(1f))
            Text("◀ ▶ skip  ·  OK pause  ·  ▼ options", style = Type.small.copy(fontSize = 13.sp))
            Spacer(Modifier.weight(1f))
            // The time left is only shown once a positive duration is known.
            Text(if (duration > 0) "-" + clock(duration - position) else "",
                style = Type.body.copy(color = GS.soft))
        }
    }
}

// Lays out the playback option buttons in a row; the first button shown gets initial focus.
@Composable
private fun OptionsRow(
    hasSubs: Boolean,
    hasAudioChoice: Boolean,
    onAudio: () -> Unit,
    onSubs: () -> Unit,
    onPrevPart: (() -> Unit)?,
    onNextPart: (() -> Unit)?,
    onRestart: () -> Unit,
    others: String,
    onVersions: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only one button is given this requester, following the order below.
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // The short delay lets the buttons attach before focus is requested; a failure is
        // swallowed.
        delay(50)
        runCatching { focusRequester.requestFocus() }
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xF2000814))
            .padding(horizontal = 40.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (hasSubs) GsButton("Subtitles", onSubs, modifier = Modifier.focusRequester(focusRequester))
        if (hasAudioChoice) GsButton("Audio", onAudio, modifier = if (!hasSubs) Modifier.focusRequester(focusRequester) else Modifier)
        // Next part gets first focus only when neither Subtitles nor Audio is shown. Previous part
        // never does.
        if (onNextPart != null) GsButton("Next part", onNextPart, modifier = if (!hasSubs && !hasAudioChoice) Modifier.focusRequester(focusRequester) else Modifier)
        if (onPrevPart != null) GsButton("Previous part", onPrevPart)
        // Gets first focus when no earlier button was given it, which includes the case where only
        // Previous part is offered.
        GsButton(
            "Start over", onRestart,
            modifier = if (!hasSubs && !hasAudioChoice && onNextPart == null) Modifier.focusRequester(focusRequester) else Modifier
        )
        GsButton(others, onVersions)
    }
}

// Track selection menu (audio / subtitles) and the label builder for its entries.
private data class TrackChoice(val label: String, val group: Tracks.Group?, val index: Int)

/**
 * Lists the supported tracks of one type from the player's current tracks, marks the selected one,
 * and applies a choice through track selection parameters.
 */
@Composable
private fun TrackMenu(
    player: ExoPlayer,
    type: Int,
    tracksVersion: Int,
    onDone: () -> Unit,
    modifier: Modifier,
) {
    /**
     * Rebuilt when the menu type or tracksVersion changes, so the list follows the listener's
     * track updates.
     */
    val choices = remember(type, tracksVersion) {
        val out = mutableListOf<TrackChoice>()
        // Subtitles get an "Off" entry first, with no group and index -1.
        if (type == C.TRACK_TYPE_TEXT) out.add(TrackChoice("Off", null, -1))
        player.currentTracks.groups.filter { it.type == type }.forEach { group ->
            for (i in 0 until group.length) {
                // Unsupported tracks are left out, so indexes in the list differ from track
                // indexes.
                if (group.isTrackSupported(i)) out.add(TrackChoice(trackLabel(group.getTrackFormat(i), type), group, i))
            }
        }
        out
    }
    /**
     * With nothing selected, subtitles point at "Off" (0); audio gets -1, which marks no entry
     * active.
     */
    val current = choices.indexOfFirst { it.group?.isTrackSelected(it.index) == true }
        .let { if (it >= 0) it else if (type == C.TRACK_TYPE_TEXT) 0 else -1 }
    val firstFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // Delayed so the focused button exists before focus is requested.
        delay(50)
        runCatching { firstFocus.requestFocus() }
    }
    Column(
        modifier
            .padding(28.dp)
            .widthIn(min = 260.dp, max = 420.dp)
            .background(GS.rail, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            if (type == C.TRACK_TYPE_TEXT) "Subtitles" else "Audio",
            style = Type.h2,
        )
        // First focus goes to the current entry, or to the first entry when current is -1.
        choices.forEachIndexed { idx, choice ->
            GsButton(
                choice.label,
                onClick = {
                    val params = player.trackSelectionParameters.buildUpon()
                    if (choice.group == null) {
                        // "Off" disables the whole text track type rather than clearing an
                        // override.
                        params.setTrackTypeDisabled(type, true)
                    } else {
                        // A real choice re-enables the type, which subtitles start with disabled,
                        // and pins that single track for the type.
                        params.setTrackTypeDisabled(type, false)
                            .setOverrideForType(TrackSelectionOverride(choice.group.mediaTrackGroup, choice.index))
                    }
                    player.trackSelectionParameters = params.build()
                    onDone()
                },
                modifier = if (idx == max(current, 0)) Modifier.fillMaxWidth().focusRequester(firstFocus)
                    else Modifier.fillMaxWidth(),
                active = idx == current,
            )
        }
    }
}

/**
 * Builds an entry label such as "French · 5.1 · Atmos" for a French 6-channel track of type
 * audio/eac3-joc that has no label of its own.
 */
private fun trackLabel(f: Format, type: Int): String {
    // Blank and "und" language codes are treated as no language.
    val lang = f.language?.takeIf { it.isNotBlank() && it != "und" }
    val langName = lang?.let { Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH) }
    val parts = mutableListOf<String>()
    // The track's own label wins; otherwise the language name is used, and "Unknown" when neither
    // exists.
    parts.add(f.label?.takeIf { it.isNotBlank() } ?: langName ?: "Unknown")
    // The language name is added after a label only when the label does not already contain it, so
    // a label "English" for "en" is not repeated.
    if (f.label != null && langName != null && !f.label!!.contains(langName)) parts.add(langName)
    if (type == C.TRACK_TYPE_AUDIO) {
        // Other channel counts add nothing.
        when (f.channelCount) {
            1 -> parts.add("mono")
            2 -> parts.add("stereo")
            6 -> parts.add("5.1")
            8 -> parts.add("7.1")
        }
        f.sampleMimeType?.let { m ->
            val tag = m.substringAfter('/').uppercase()
            parts.add(tag.replace("VND.DTS", "DTS").replace("EAC3-JOC", "Atmos"))
        }
    }
    // Parts are joined with a middle dot.
    return parts.joinToString(" \u00b7 ")
}

/** The video of [player], without controls, showing its buffering as [showBuffering] says. */
@Composable
fun VideoSurface(player: Player, showBuffering: Int, modifier: Modifier) {
    // The view is created once by the factory; the player is attached there, not updated on
    // recomposition.
    AndroidView(
        factory = { ctx: Context ->
            PlayerView(ctx).apply {
                useController = false
                // Keeps the display on while this surface exists.
                keepScreenOn = true
                // The view takes no focus, so key events reach the screen's handler.
                isFocusable = false
                // Blocking descendants too keeps the view's children from taking focus.
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                // Fits the whole frame inside the view, leaving bars where the aspect ratios
                // differ.
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                setShutterBackgroundColor(android.graphics.Color.BLACK)
                // The video screen passes SHOW_BUFFERING_NEVER, leaving the spinner to Compose.
                setShowBuffering(showBuffering)
                // Set last, after the view is configured.
                this.player = player
            }
        },
        modifier = modifier,
        onRelease = { it.player = null },
    )
}
