/*
 * Renders one grid cell from an index: it looks up the stream, remembers an open-stream callback
 * keyed on the view model and stream, and hands the card a focus-memory modifier keyed by the
 * stream's login.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import tv.belvavio.app.data.Twitch

internal class TwitchCategoryGridItem(
    private val items: List<Twitch.Stream>,
    private val vm: AppViewModel,
    private val screen: Screen.TwitchCategory,
    private val streams: List<Twitch.Stream>,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val s = items[index]
        val enter = remember(vm, s) { TwitchCategoryOpenStream(vm, s) }
        // The last focus flag is true only when this stream is the same object as the first of
        // streams, so streams must be non-empty here.
        StreamCard(
            s, enter,
            focusMemory(
                Modifier, screen, s.login,
                s === streams.first(),
            ),
        )
    }
}
