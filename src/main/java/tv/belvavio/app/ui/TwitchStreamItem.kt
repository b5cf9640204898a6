package tv.belvavio.app.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import tv.belvavio.app.data.Twitch

/**
 * Item content for a lazy row of live streams; index is a position in items.
 */
internal class TwitchStreamItem(
    private val items: List<Twitch.Stream>,
    private val vm: AppViewModel,
    private val screen: Screen.Twitch,
    private val live: List<Twitch.Stream>,
    private val mine: List<Twitch.Channel>?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val stream = items[index]
        // Keyed on vm and stream, so the click action is rebuilt only when either changes.
        val open = remember(vm, stream) { TwitchScreenOpenStream(vm, stream) }
        // Only the first live stream falls back to initial focus, and only while
        // no channel in `mine` is live.
        val isFirstLive = stream === live.first() && (mine ?: emptyList()).none {
            c -> c.live != null
        }
        StreamCard(
            stream,
            open,
            Modifier.width(streamCardWidth()).focusMemory(
                screen,
                "live:${stream.login}",
                isFirstLive,
            ),
        )
    }
}
