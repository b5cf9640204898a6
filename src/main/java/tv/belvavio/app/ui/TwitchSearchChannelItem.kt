/*
 * Draws the channel at a grid index as a card that opens that channel through the view model, and
 * remembers focus on the search screen under the channel login.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import tv.belvavio.app.data.Twitch

internal class TwitchSearchChannelItem(
    private val items: List<Twitch.Channel>,
    private val vm: AppViewModel,
    private val screen: Screen.TwitchSearch,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val channel = items[index]
        // It is rebuilt only when vm or channel changes.
        val open = remember(vm, channel) { OpenChannelAction(vm, channel) }
        ChannelCard(
            channel,
            open,
            Modifier.focusMemory(screen, channel.login),
        )
    }
}
