/*
 * Draws one Continue Watching card for a title: it looks up the next aired episode, resumes
 * playback on click, and remembers focus per title. Its key handler shares the removing and held
 * states with the screen to mark the entry for removal.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent

import tv.belvavio.app.data.Cinemeta
import tv.belvavio.app.data.WatchProgress

// Row content for one Continue Watching card on the movies home screen.
class MoviesHomeItemContent(
    private val items: List<Any?>,
    private val nextAired: Map<String, Cinemeta.Episode?>,
    private val vm: AppViewModel,
    private val screen: Screen.Movies,
    private val watchingList: List<WatchProgress.Watching>,
    private val removing: MutableState<WatchProgress.Watching?>,
    private val held: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val w = items[index] as WatchProgress.Watching
        // Key presence is checked on its own because a title can map to a null episode, so airing
        // can be true while nextEp is null.
        val airing = nextAired.containsKey(w.title.id)
        val nextEp = nextAired[w.title.id]
        val onClick = remember(vm, w) { WatchContinueAction(vm, w) }
        // Identity comparison makes only the first object in watchingList the default focus
        // target.
        val modifier = Modifier.width(posterWidth()).focusMemory(screen, "cw:${w.title.id}",
            w === watchingList.first(),
        )
        ContinueCard(
            w,
            airing,
            nextEp,
            onClick,
            modifier.onPreviewKeyEvent(remember(w) { MoviesHomeKeyAction(w, removing, held) }),
        )
    }
}
