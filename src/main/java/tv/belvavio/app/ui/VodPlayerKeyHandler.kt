/*
 * Translates remote-control key presses into player actions for the VOD screen, writing results
 * into Compose state that the screen shares. Only key-down events are handled, and nothing is
 * handled while a menu or error is set. OK is checked in order: it first plays Up Next, then jumps
 * past the skip range, and otherwise toggles play/pause. Arrows and media keys seek, while Up,
 * Down and Menu call poke.
 */
package tv.belvavio.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer

import tv.belvavio.app.data.Cinemeta

internal class VodPlayerKeyHandler(
    private val showUpNext: Boolean,
    private val showSkip: Boolean,
    private val player: ExoPlayer,
    private val skip: Pair<String, LongRange>?,
    private val menuState: MutableState<Int?>,
    private val errorState: MutableState<String?>,
    private val vm: AppViewModel,
    private val screen: Screen.VodPlayer,
    private val nextEpisodeState: MutableState<Cinemeta.Episode?>,
    private val positionState: MutableLongState,
    private val playingState: MutableState<Boolean>,
    private val lastInputState: MutableLongState,
    private val showUiState: MutableState<Boolean>,
    private val seekTargetState: MutableState<Long?>,
    private val seekAtState: MutableLongState,
) {
    fun onKeyEvent(ev: KeyEvent): Boolean {
        // Returning false leaves the key unconsumed for other handlers.
        if (menuState.value != null || errorState.value != null) return false
        if (ev.type != KeyEventType.KeyDown) return false
        val repeatCount = ev.nativeKeyEvent.repeatCount
        // Holding a direction speeds up seeking: repeat counts 0–6 step 10 s, 7–20 step 30 s (3 ×
        // 10 s), and above 20 step 120 s (12 × 10 s).
        val step = 10_000L * if (repeatCount > 20) 12 else if (repeatCount > 6) 3 else 1
        // OK while Up Next is showing = play it now
        if (showUpNext && ev.key in setOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)) {
            playNextNow(vm, screen, player, nextEpisodeState); return true
        }
        // OK while the skip button is showing = jump past the range. Without it,
        // fall through to play/pause.
        if (showSkip && ev.key in setOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)) {
            // showSkip is expected only when skip is non-null. positionState is set directly so
            // the shown position matches the jump at once.
            val (_, skipRange) = skip!!
            player.seekTo(skipRange.last)
            positionState.longValue = skipRange.last
            return true
        }
        return when (ev.key) {
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter, Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause ->
                { togglePlay(player, playingState, lastInputState, showUiState); true }
            Key.DirectionLeft -> { seekBy(player, seekTargetState, positionState, seekAtState, lastInputState, showUiState, -step); true }
            Key.DirectionRight -> { seekBy(player, seekTargetState, positionState, seekAtState, lastInputState, showUiState, step); true }
            // Media rewind and fast-forward always jump a fixed 30 s, ignoring the repeat count.
            Key.MediaRewind -> { seekBy(player, seekTargetState, positionState, seekAtState, lastInputState, showUiState, -30_000L); true }
            Key.MediaFastForward -> { seekBy(player, seekTargetState, positionState, seekAtState, lastInputState, showUiState, 30_000L); true }
            // Setting menuState to -1 makes it non-null, so the check at the top blocks this
            // handler until the menu state is cleared.
            Key.DirectionDown, Key.Menu -> { if (showUiState.value) menuState.value = -1; poke(lastInputState, showUiState); true }
            Key.DirectionUp -> { poke(lastInputState, showUiState); true }
            else -> false
        }
    }
}
