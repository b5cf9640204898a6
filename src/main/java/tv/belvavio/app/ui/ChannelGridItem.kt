/*
 * Draws the channel tile for one grid index and routes its click to playing that channel within
 * the shown list. A preview key handler toggles the channel's favorite in two ways: with Menu, or
 * with OK once the key starts auto-repeating. The held state records that a toggle already
 * happened during the current OK hold.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import tv.belvavio.app.sources.FtaChannel

/** Content of one lazy grid item, drawn for an index. */
internal interface GridItemContent {
    @Composable
    fun LazyGridItemScope.Content(index: Int)
}

/** Each [FtaChannel] tile in the channel grid. */
internal class ChannelGridItem(
    private val items: List<Any?>,
    private val vm: AppViewModel,
    private val shown: List<FtaChannel>,
    private val screen: Screen.FreeToAir,
    // Long-press state so a held OK toggles a favorite only once.
    private val held: MutableState<Boolean>,
) : GridItemContent {
    @Composable
    override fun LazyGridItemScope.Content(index: Int) {
        // Throws if the item at this index is not an FtaChannel.
        val ch = items[index] as FtaChannel
        val fav = vm.isChannelFav(ch.slug)
        ChannelTile(
            ch = ch, now = vm.now, fav = fav,
            onClick = { vm.playChannel(shown, ch) },
            modifier = Modifier
                .focusMemory(screen, ch.slug)
                // Menu or a held OK toggles the favorite.
                .onPreviewKeyEvent { ev ->
                    val ok = ev.key == Key.DirectionCenter || ev.key == Key.Enter || ev.key == Key.NumPadEnter
                    // Checking for a repeatCount of 0 keeps a held Menu key from toggling the
                    // favorite back and forth.
                    if (ev.key == Key.Menu && ev.type == KeyEventType.KeyDown && ev.nativeKeyEvent.repeatCount == 0) {
                        vm.toggleChannelFav(ch.slug)
                        true
                    } else if (ok && ev.type == KeyEventType.KeyDown && ev.nativeKeyEvent.repeatCount > 0) {
                        // The first repeat sets held and toggles the favorite. Later repeats are
                        // only consumed, so one hold toggles the favorite exactly once.
                        if (!held.value) { held.value = true; vm.toggleChannelFav(ch.slug) }
                        true
                    } else if (ok && ev.type == KeyEventType.KeyUp && held.value) {
                        // Consuming the release keeps it from reaching the tile's click handling,
                        // and clearing held readies the next hold.
                        held.value = false
                        true
                    } else {
                        false
                    }
                },
        )
    }
}
