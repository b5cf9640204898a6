/*
 * Keeps shared chrome, the sports and settings page titles and the sports page's Replays row as
 * composable lambdas in one object, so callers reuse a single instance per slot. List-item and
 * grid-item receivers only let a value be passed to an item slot, and none of them reads its
 * receiver. logoBanner needs its BoxWithConstraintsScope receiver to read maxWidth. replayRow
 * takes a Boolean and lays out a blue play icon beside a two-line text block.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import tv.belvavio.app.R

/** Shared screen chrome + the sports page's Replays row. */
internal object ScreensComposables {
    internal val loadingBoxItem: @Composable LazyItemScope.() -> Unit = { LoadingBox() }
    internal val next3HoursLabel: @Composable () -> Unit = { Text("Next 3 hours", style = Type.small) }
    internal val startingSoonHeader: @Composable LazyItemScope.() -> Unit =
        { SectionHeader("Starting soon", trailing = next3HoursLabel) }
    /**
     * Draws the logo 30% wider than the box. wrapContentWidth with unbounded = true lets
     * width(maxWidth * 1.30f) go past the incoming maximum, and End alignment lines up the end
     * edges, so the extra width spills past the start edge. With maxWidth 400dp, the image is
     * 520dp wide and begins 120dp before the box. Crop then fills those bounds, and the bias keeps
     * the picture centred horizontally and close to the top (-0.82).
     */
    internal val logoBanner: @Composable BoxWithConstraintsScope.() -> Unit = {
        Image(
            painter = painterResource(id = R.drawable.logo_full),
            contentDescription = null,
            modifier = Modifier.fillMaxHeight().wrapContentWidth(Alignment.End, unbounded = true).width(maxWidth * 1.30f),
            alignment = BiasAlignment(horizontalBias = 0f, verticalBias = -0.82f),
            contentScale = ContentScale.Crop,
        )
    }

    // ---- Sports page ------------------------------------------------------

    internal val sportsPageTitleItem: @Composable LazyGridItemScope.() -> Unit = {
        PageTitle("Sports", subtitle = "This week")
    }

    // The Boolean argument is not used by the row's content.
    internal val replayRow: @Composable (Boolean) -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(GsIcons.play, null, Modifier.size(22.dp), GS.blue)
            // weight(1f) gives the text column all the row width left over after the 22dp icon and
            // the 14dp gap.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Replays", style = Type.team.copy(fontSize = 19.sp, fontWeight = FontWeight.Bold))
                Text(
                    "Full AFL, F1, NFL, NBA, boxing and UFC games to watch any time",
                    style = Type.small.copy(color = GS.bannerText, fontSize = 12.sp),
                )
            }
        }
    }

    // ---- Settings ---------------------------------------------------------

    internal val settingsPageTitleItem: @Composable LazyItemScope.() -> Unit = {
        PageTitle("Settings")
    }
}
