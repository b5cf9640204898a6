/*
 * Renders one server choice on a replay page as a button whose text flags a server that failed
 * before or a torrent that isn't ready, and whose click plays the replay from that server. The
 * class holds the server list, video, page, view model and row index, and `invoke` is called once
 * for each list position `i`.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import tv.belvavio.app.data.Replays

public class VideoRowItemContent(
    private val items: List<Replays.Server>,
    private val video: Replays.Video,
    private val screen: Screen.ReplayPage,
    private val vm: AppViewModel,
    private val index: Int,
) {
    @Composable
    public operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val sv = items[i]
        val s =
            if (sv.host == null && sv.torrent == null) {
                // Servers with neither host nor torrent get numbered by their position in
                // `video.servers`, not in `items`, so the third entry reads "Server 3".
                sv.label.replace("Server", "Server ${video.servers.indexOf(sv) + 1}", ignoreCase = false)
            } else {
                sv.label
            }
        val ready = screen.ready
        val tag =
            if (screen.failed[sv.key] == true) {
                "$s · didn't work"
            } else {
                if (sv.torrent != null &&
                    ready != null &&
                    sv.torrent.hash !in ready
                ) {
                    "$s · not ready"
                } else {
                    s
                }
            }
        GsButton(
            text = tag,
            onClick =
                remember(vm, screen, index, sv) {
                    PlayReplayAction(
                        vm = vm,
                        page = screen,
                        index = index,
                        server = sv,
                    )
                },
            modifier =
                Modifier.focusMemory(
                    screen = screen,
                    key = "srv-$index-${sv.key}",
                ),
        )
    }
}
