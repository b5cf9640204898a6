/*
 * Renders one video row of a replay page by handing the view model, page, index and item to
 * VideoRow.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import tv.belvavio.app.data.Replays

private class ReplayPageItem (private val items: List<Any?>, private val vm: AppViewModel, private val page: Screen.ReplayPage) {
                @Composable
                @Suppress("UNUSED_PARAMETER")
                fun LazyItemScope.Item(index: Int, item: Any?) {
                    // Items must be Replays.Video, or this cast throws.
                    val v = item as Replays.Video
                    VideoRow(vm, page, index, v)
                }
            }
