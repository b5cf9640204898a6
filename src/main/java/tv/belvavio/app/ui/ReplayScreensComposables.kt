/*
 * Keeps two reused placeholders for the replays page. One is an empty-grid message for a grid item
 * slot, and the other is a spinner with text for a list item slot.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/** Replays page composables. */
internal object ReplayScreensComposables {
    internal val nothingHereYetItem: @Composable LazyGridItemScope.() -> Unit =
        { EmptyBox("Nothing here yet. Check back after the next game.") }
    internal val findingVideosItem: @Composable LazyItemScope.() -> Unit = { Spinner("Finding the videos…") }
}
