/*
 * Keeps the free TV grid's loading message as one reused lambda that fits a grid item slot.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/** Free TV page composables. */
internal object FreeToAirScreenComposables {
    internal val loadingChannelsItem: @Composable LazyGridItemScope.() -> Unit = { EmptyBox("Loading channels…") }
}
