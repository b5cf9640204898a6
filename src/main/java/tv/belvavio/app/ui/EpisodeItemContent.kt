/*
 * Draws episode row i of a title screen list, passing EpisodeRow the episode and its saved
 * progress; a click plays it through the view model unless it has not aired.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import tv.belvavio.app.data.Cinemeta
import tv.belvavio.app.data.WatchProgress

/** Content of one episode row on the title screen. */
internal class EpisodeItemContent(
  private val items: List<Cinemeta.Episode>,
  private val vm: AppViewModel,
  private val t: Cinemeta.Title,
  private val screen: Screen.Title,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    val e = items[i]
    // Progress is looked up by title id, season and episode number together.
    val spot = vm.progress[WatchProgress.key(t.id, e.season, e.number)]
    // The focus key is unique per episode, e.g. season 2 episode 5 gives "ep-2-5".
    EpisodeRow(
      e,
      spot,
      onClick = {
        // Upcoming episodes show a notice instead of playing.
        if (e.upcoming()) screen.notice = "That episode hasn't aired yet."
        else {
          vm.watch(t, e)
        }
      },
      modifier = Modifier.focusMemory(screen, "ep-${e.season}-${e.number}"),
    )
  }
}
