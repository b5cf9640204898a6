package tv.belvavio.app.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

// Waits 50 ms, then requests focus; a failed request is ignored.
internal suspend fun requestConfirmFocus(confirmFocus: FocusRequester) {
    delay(50)
    // A requestFocus failure is swallowed, so the dialog still opens without focus.
    runCatching {
        confirmFocus.requestFocus()
    }
}
