package tv.belvavio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.media3.common.Format
import kotlinx.coroutines.delay
import java.util.Locale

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
