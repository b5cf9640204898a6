/*
 * When the effect is disposed, this cancels the view model's debrid setup.
 */
package tv.belvavio.app.ui

import androidx.compose.runtime.DisposableEffectResult

class MoviesScreenDisposable(private val viewModel: AppViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.cancelDebridSetup()
    }
}
