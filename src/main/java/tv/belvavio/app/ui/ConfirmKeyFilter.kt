package tv.belvavio.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

// Consumes every key event until the first key-up arms the filter;
// once armed, events pass through unhandled.
internal class ConfirmKeyFilter(
    private val armed: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        if (armed.value) return false
        // The key-up that arms the filter is itself consumed; only events after it pass through.
        if (ev.type == KeyEventType.KeyUp) armed.value = true
        return true
    }
}
