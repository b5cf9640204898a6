package tv.belvavio.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

import tv.belvavio.app.data.WatchProgress

// Preview key handler on a Continue Watching card: Menu or a long press on select marks the
// entry for removal; the UP ending a long press is consumed.
internal class MoviesHomeKeyAction(
    private val watching: WatchProgress.Watching,
    private val removing: MutableState<WatchProgress.Watching?>,
    private val held: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        val isSelect = e.key == Key.DirectionCenter || e.key == Key.Enter || e.key == Key.NumPadEnter
        // A short select press (repeatCount 0) falls through to false and is left to the card's
        // normal handling.
        return when {
            // Menu pressed: mark this entry for removal.
            e.key == Key.Menu && e.type == KeyEventType.KeyDown -> {
                removing.value = watching
                true
            }
            // Repeated DOWN of a long press on select: mark once per press, swallow the repeats.
            isSelect && e.type == KeyEventType.KeyDown && e.nativeKeyEvent.repeatCount > 0 -> {
                // While held stays true, repeats leave removing unchanged.
                if (!held.value) {
                    held.value = true
                    removing.value = watching
                }
                true
            }
            // Consume the UP that ends a long press.
            isSelect && e.type == KeyEventType.KeyUp && held.value -> {
                // Reset so the next long press marks again; an UP after a short press passes
                // through.
                held.value = false
                true
            }
            else -> false
        }
    }
}
