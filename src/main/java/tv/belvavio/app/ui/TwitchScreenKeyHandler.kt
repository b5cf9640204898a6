/*
 * Handles keys on one channel card to mark it for removal. A Menu key-down sets it as pending at
 * once, and holding a select key does the same once auto-repeat starts. Held tracks that long
 * press, so the repeats and the final key-up are consumed. A short select press, with a key-down
 * repeat count of 0, returns false and reaches the card.
 */
package tv.belvavio.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import tv.belvavio.app.data.Twitch

internal class TwitchScreenKeyHandler(
    private val channel: Twitch.Channel,
    private val removing: MutableState<Twitch.Channel?>,
    private val held: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        val select = e.key == Key.DirectionCenter || e.key == Key.Enter ||
            e.key == Key.NumPadEnter
        var consumed = false
        if (e.key == Key.Menu && e.type == KeyEventType.KeyDown) {
            removing.value = channel
            consumed = true
        } else if (select && e.type == KeyEventType.KeyDown &&
            e.nativeKeyEvent.repeatCount > 0
        ) {
            // Only the first repeat sets removing; later repeats are just swallowed.
            if (!held.value) {
                held.value = true
                removing.value = channel
            }
            consumed = true // swallow auto-repeat while held
        } else if (select && e.type == KeyEventType.KeyUp && held.value) {
            // Clearing held resets the state for the next press.
            held.value = false
            consumed = true
        }
        return consumed
    }
}
