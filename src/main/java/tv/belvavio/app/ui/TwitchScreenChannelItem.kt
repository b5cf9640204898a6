/*
 * Builds one channel card for a list index from a remembered open callback, a fixed-width
 * focus-memory modifier and a remembered key handler. The handler is attached through
 * onPreviewKeyEvent, so it sees keys before the card does. The removing and held states are shared
 * by every card that this instance builds.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import tv.belvavio.app.data.Twitch

internal class TwitchScreenChannelItem(
    private val items: List<Twitch.Channel>,
    private val vm: AppViewModel,
    private val screen: Screen.Twitch,
    private val mine: List<Twitch.Channel>,
    private val removing: MutableState<Twitch.Channel?>,
    private val held: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val c = items[index]
        val enter = remember(c, vm) { TwitchScreenOpenChannel(c, vm) }
        // Focus is remembered under "mine:" plus the login. The flag holds only for the first
        // channel of mine, matched by reference, and only while that channel is live.
        val mod =
            focusMemory(
                Modifier.width(streamCardWidth()),
                screen,
                "mine:${c.login}",
                c === mine.first() && c.live != null,
            )
        val keyHandler = remember(c) { TwitchScreenKeyHandler(c, removing, held) }
        ChannelCard(c, enter, mod.onPreviewKeyEvent(keyHandler))
    }
}
