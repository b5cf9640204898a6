package tv.belvavio.app.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Effet de pause/dispose de la racine de l'app : rien à faire. */
class AppRootPauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    /**
     * Empty body: pausing or disposing the root releases nothing.
     */
    override fun runPauseOrOnDisposeEffect() {}
}
