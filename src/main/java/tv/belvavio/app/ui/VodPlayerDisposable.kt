/*
 * Cleans up a VOD player when its Compose effect leaves composition. dispose first calls save with
 * the player, view model, started flag, items and screen, then removes the listener and releases
 * the ExoPlayer. save runs before release so that it still works against a live player.
 */
package tv.belvavio.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import androidx.media3.common.MediaItem

internal class VodPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: VodPlayerListener,
    private val vm: AppViewModel,
    private val startedState: MutableState<Boolean>,
    private val items: List<MediaItem>,
    private val screen: Screen.VodPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        save(player, vm, startedState, items, screen)
        player.removeListener(listener)
        player.release()
    }
}
