/*
 * Click action for one episode: it plays the episode through the view model, or sets the title
 * screen's notice if the episode has not aired yet.
 */
package tv.belvavio.app.ui

import tv.belvavio.app.data.Cinemeta

private class EpisodeWatchPick(
  private val episode: Cinemeta.Episode,
  private val screen: Screen.Title,
  private val vm: AppViewModel,
  private val t: Cinemeta.Title,
) : () -> Unit {
  override fun invoke() {
    if (episode.upcoming()) screen.notice = "That episode hasn't aired yet."
    else vm.watch(t, episode)
  }
}
