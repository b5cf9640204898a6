/*
 * Holds fixed pieces of the movie and TV show pages as composable lambda values in one object, so
 * screens reuse one instance per slot instead of building a new lambda at each call. Values with a
 * LazyItemScope or LazyGridItemScope receiver can be passed straight to a list or grid item slot,
 * though none of them reads its receiver. The plain values fill trailing, hint text, icon or
 * progress slots. holdOkHint and mostPopularLabel are the trailing parts of the two section
 * headers declared after them.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Movie and TV show page composables. */
internal object CatalogScreensComposables {
    internal val holdOkHint: @Composable () -> Unit = { Text("Hold OK on one to remove it", style = Type.small) }
    internal val continueWatchingHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("Continue watching", trailing = holdOkHint)
    }
    internal val loadingSpinnerItem: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.padding(top = 18.dp).size(26.dp),
            color = GS.blue, strokeWidth = 3.dp,
        )
    }
    internal val noEpisodesItem: @Composable LazyItemScope.() -> Unit = {
        EmptyBox("No episodes listed yet.", Modifier.padding(top = 12.dp))
    }
    internal val mostPopularLabel: @Composable () -> Unit = { Text("Most popular first", style = Type.small) }
    internal val versionsHeaderItem: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("Versions", trailing = mostPopularLabel)
    }
    internal val movieNamePlaceholder: @Composable () -> Unit = {
        Text("Movie or show name", style = Type.body.copy(color = GS.muted))
    }
    internal val searchIcon: @Composable () -> Unit = { Icon(GsIcons.search, null, tint = GS.muted) }
    /**
     * Identical to TwitchScreensComposables.smallSpinner: 18dp wide, 2dp stroke, in GS.blue.
     */
    internal val smallSpinner: @Composable () -> Unit = {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = GS.blue, strokeWidth = 2.dp)
    }
    internal val nothingMatchesItem: @Composable LazyGridItemScope.() -> Unit = { EmptyBox("Nothing matches that.") }
}
