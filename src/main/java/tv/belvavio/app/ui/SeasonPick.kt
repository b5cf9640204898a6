package tv.belvavio.app.ui

internal class SeasonPick(private val screen: Screen.Title, private val season: Int) : () -> Unit {
  /**
   * Switches the title screen to this season when invoked.
   */
  override fun invoke() {
    screen.season = season
  }
}
