package tv.belvavio.app.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** The app root's pause/dispose effect: nothing to do. */
class AppRootPauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    /**
     * Empty body: pausing or disposing the root releases nothing.
     */
    override fun runPauseOrOnDisposeEffect() {}
}
