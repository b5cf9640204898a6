package tv.belvavio.app.ui

internal class SeasonPick(private val screen: Screen.Title, private val s: Int) : () -> Unit {
  /**
   * Switches the title screen to season s when invoked.
   */
  override fun invoke() {
    screen.season = s
  }
}
