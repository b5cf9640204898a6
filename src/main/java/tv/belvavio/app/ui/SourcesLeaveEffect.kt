/*
 * Effect cleanup that tells the view model the sources screen was left once the effect is
 * disposed.
 */
package tv.belvavio.app.ui

import androidx.compose.runtime.DisposableEffectResult

internal class SourcesLeaveEffect(
  private val vm: AppViewModel,
  private val screen: Screen.Sources,
) : DisposableEffectResult {
  override fun dispose() {
    vm.leftSources(screen)
  }
}
