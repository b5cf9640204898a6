/*
 * Keeps fixed pieces of the Twitch page and its channel search as reused composable lambdas. These
 * are section headers with their trailing labels; grid placeholders for the loading,
 * nobody-streaming, too-short-input and no-match states; a muted hint label; a search icon; and a
 * small progress indicator. Grid-item and list-item receivers only let a value be passed to an
 * item slot, and none of them reads its receiver.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Twitch page + search composables. */
internal object TwitchScreensComposables {
    internal val mostWatchedLabel: @Composable () -> Unit = { Text("Most watched", style = Type.small) }
    internal val liveNowHeaderItem: @Composable LazyItemScope.() -> Unit =
        { SectionHeader("Live now", trailing = mostWatchedLabel) }
    internal val categoriesHeaderItem: @Composable LazyItemScope.() -> Unit = { SectionHeader("Categories") }
    internal val spinnerItem: @Composable LazyGridItemScope.() -> Unit = { Spinner() }
    internal val nobodyStreamingItem: @Composable LazyGridItemScope.() -> Unit =
        { EmptyBox("Nobody's streaming this in English right now.") }
    internal val channelNameLabel: @Composable () -> Unit =
        { Text("Channel name", style = Type.body.copy(color = GS.muted)) }
    internal val searchIcon: @Composable () -> Unit = { Icon(GsIcons.search, null, tint = GS.muted) }
    /**
     * Identical to CatalogScreensComposables.smallSpinner: 18dp wide, 2dp stroke, in GS.blue.
     */
    internal val smallSpinner: @Composable () -> Unit = {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = GS.blue, strokeWidth = 2.dp)
    }
    /**
     * Shown in place of results when the typed text is shorter than the two letters the message
     * asks for.
     */
    internal val typeAtLeastTwoItem: @Composable LazyGridItemScope.() -> Unit =
        { EmptyBox("Type at least two letters of a channel's name.") }
    internal val noChannelsItem: @Composable LazyGridItemScope.() -> Unit = { EmptyBox("No channels match that.") }
}
