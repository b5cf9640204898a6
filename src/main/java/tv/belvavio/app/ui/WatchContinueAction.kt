package tv.belvavio.app.ui

import tv.belvavio.app.data.WatchProgress

// Continues playback of a watching entry when its card is clicked.
internal class WatchContinueAction(
    private val vm: AppViewModel,
    private val w: WatchProgress.Watching,
) : () -> Unit {
    /**
     * Only delegates, using the entry captured when the card composed.
     */
    override fun invoke() {
        vm.continueWatching(w)
    }
}
