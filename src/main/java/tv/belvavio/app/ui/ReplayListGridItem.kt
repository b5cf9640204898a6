/*
 * Draws one replay grid cell as a ReplayCard that opens the replay on click and remembers focus
 * under the replay url for this screen.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import tv.belvavio.app.data.Replays

internal class ReplayListGridItem (private val items: List<Any?>, private val vm: AppViewModel, private val screen: Screen.ReplayList, private val list: List<Any?>) {
                @Composable
                @Suppress("UNUSED_PARAMETER")
                fun LazyGridItemScope.Item(index: Int, item: Any?) {
                    // Items must be Replays.Replay, or this cast throws.
                    val replay = item as Replays.Replay
                    // The head-of-list test uses ===, so an equal but distinct replay never takes
                    // initial focus.
                    ReplayCard(
                        replay = replay,
                        onClick = { vm.openReplay(replay) },
                        modifier = Modifier.focusMemory(
                            screen = screen,
                            key = replay.url,
                            // Only the first replay in the list takes initial focus.
                            initial = (replay === list.first()),
                        ),
                    )
                }
            }
