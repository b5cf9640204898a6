package tv.belvavio.app.ui

// Re-runs a recent search chip: flags the query as coming from a recent entry and refills the box.
internal class RecentQueryAction(
    private val screen: Screen.MovieSearch,
    private val q: String,
) : () -> Unit {
    override fun invoke() {
        // Set before query, so both are in place when query changes.
        screen.fromRecent = true
        screen.focusKey = null
        screen.query = q
    }
}
