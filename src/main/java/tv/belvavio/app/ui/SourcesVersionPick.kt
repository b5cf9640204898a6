/*
 * Click action that hands the chosen version and its sources screen to the view model.
 */
package tv.belvavio.app.ui

import tv.belvavio.app.data.Torrentio

private class SourcesVersionPick(
  private val vm: AppViewModel,
  private val screen: Screen.Sources,
  private val v: Torrentio.Version,
) : () -> Unit {
  override fun invoke() {
    vm.pickVersion(screen, v)
  }
}
