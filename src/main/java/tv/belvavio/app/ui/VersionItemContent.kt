/*
 * Draws version row i on the sources screen with that version's status looked up by hash; a click
 * picks the version through the view model.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import tv.belvavio.app.data.Torrentio

/** Content of one version row on the sources screen. */
internal class VersionItemContent(
  private val items: List<Torrentio.Version>,
  private val screen: Screen.Sources,
  private val vm: AppViewModel,
  private val versions: List<Torrentio.Version>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    val v = items[i]
    // The hash is also the focus key, and only the first version in versions, matched by identity,
    // gets the true flag.
    VersionRow(
      v,
      screen.status[v.hash],
      onClick = { vm.pickVersion(screen, v) },
      modifier =
        Modifier.focusMemory(
          screen,
          v.hash,
          v === versions.first(),
        ),
    )
  }
}
