/*
 * Draws one channel row in a lazy list. Selecting it passes the view model's game and stream link
 * pair for that channel to onChannel.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import tv.belvavio.app.model.Game
import tv.belvavio.app.model.StreamLink
import tv.belvavio.app.sources.FtaChannel

class ChannelItemContent(private val items: List<FtaChannel>, private val live: List<Game>, private val channels: List<FtaChannel>, private val focus: FocusRequester, private val onChannel: (Pair<Game, StreamLink?>) -> Unit, private val vm: AppViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // The first entry of channels takes the focus requester only when live is empty. The click
        // lambda is remembered per onChannel, vm and channel.
        QualityItem(
            "${c.number}  ${c.name}",
            false,
            if (live.isEmpty() && c == channels.first()) Modifier.focusRequester(focus) else Modifier,
            remember(onChannel, vm, c) { { onChannel(vm.channelGame(c)) } },
        )
    }
}
