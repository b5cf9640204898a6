package tv.belvavio.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import tv.belvavio.app.data.Repository
import tv.belvavio.app.model.Game
import tv.belvavio.app.stream.SessionCache

/**
 * The persistent, focusable sidebar shared by every destination. It is a plain Compose Column (not
 * an Activity-level composable) so PanLens can pivot into it like any other focus target.
 */
@Composable
private fun Rail(model: AppViewModel, current: Tab) {
    // Compact mode narrows the rail to 72 dp, hides the title and tab labels, and makes each tab
    // 54 dp tall instead of 34 dp.
    val compact = LocalCompact.current
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(if (compact) 72.dp else 180.dp)
            .background(GS.surface)
            .padding(vertical = if (compact) 10.dp else 14.dp, horizontal = if (compact) 8.dp else 14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (!compact) {
            Text("BELVAVIO",
                style = Type.title.copy(color = GS.accent, letterSpacing = 2.sp),
                modifier = Modifier.padding(start = 8.dp, bottom = 14.dp))
        }
        Tabs.forEach { tab ->
            val selected = tab == current
            val iconOnly = compact
            Surface(
                shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
                colors = ClickableSurfaceDefaults.colors(
                    containerColor = if (selected) GS.accentDim else Color.Transparent,
                    contentColor = if (selected) GS.accent else GS.textMuted,
                    focusedContainerColor = GS.raised,
                    focusedContentColor = GS.text
                ),
                border = ClickableSurfaceDefaults.border(
                    focusedBorder = Border(BorderStroke(2.dp, GS.accent))
                ),
                onClick = { model.navigate(tab) },
                modifier = Modifier.fillMaxWidth().height(if (compact) 54.dp else 34.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Icon(tab.glyph, contentDescription = null, modifier = Modifier.size(16.dp))
                    if (!iconOnly) {
                        Text(tab.label, style = Type.body)
                    }
                }
            }
        }
        // In compact mode there is no Settings button and no spacer.
        if (!compact) {
            // The weighted spacer takes the leftover height of the full-height column, which pins
            // Settings to the bottom.
            Spacer(Modifier.weight(1f))
            // Settings lives at the bottom, separated from the navigation tabs above.
            GsButton("Settings", { model.navigate(Tab.SETTINGS) },
                Modifier.fillMaxWidth(), icon = GsIcons.settings)
        }
    }
}

@Composable
private fun FeaturedBanner(model: AppViewModel, screen: Screen, game: Game) {
    val compact = LocalCompact.current
    // While the game is live, warm its stream as the banner appears; headline games are warmed
    // again after ranking. All failures are ignored.
    LaunchedEffect(game.id) {
        // isLive is checked once, when the effect starts. The effect restarts only when game.id
        // changes, so a game going live while the banner stays on screen is not warmed.
        if (!game.isLive(model.now)) return@LaunchedEffect
        // Only the first playable link is warmed. When the lookup throws or finds nothing, nothing
        // is warmed and the headline step below still runs.
        runCatching { Repository.playable(Repository.links(game)) }.getOrNull()
            ?.firstOrNull()?.let { SessionCache.warm(it) }
        if (!Repository.headline(game)) return@LaunchedEffect
        // The result of rank is discarded. It only decides whether the second warm runs, and a
        // failed rank skips it.
        if (runCatching { Repository.rank(game) }.isFailure) return@LaunchedEffect
        // Links are fetched again after ranking rather than reusing the list from the first warm.
        runCatching { Repository.playable(Repository.links(game)) }.getOrNull()
            ?.firstOrNull()?.let { SessionCache.warm(it) }
    }
    val shape = RoundedCornerShape(14.dp)
    // The compact banner is taller (220 vs 184 dp) and drops the top padding.
    Box(
        modifier = Modifier
            .padding(top = if (compact) 0.dp else 14.dp)
            .fillMaxWidth().height(if (compact) 220.dp else 184.dp)
            .clip(shape)
            .background(GS.banner)
            .border(1.dp, GS.bannerBorder, shape),
        contentAlignment = Alignment.TopStart
    ) {
        // Abstract background art: a few faint orbs.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // maxWidth is in pixels, so every size below is divided by density to get dp. With
            // 1000 px at density 2, the first orb sits at x 90 dp, is 80 dp wide, and is raised 24
            // dp.
            val w = constraints.maxWidth.toFloat()
            val orbs = listOf(
                Triple(GS.banner, w * 0.18f, w * 0.16f),
                Triple(GS.banner, w * 0.62f, w * 0.28f),
                Triple(GS.banner, w * 0.42f, w * 0.52f),
            )
            // The negative y offset pushes the orbs partly above the banner, and the outer clip
            // trims them to the rounded shape.
            orbs.forEach { (color, cx, diameter) ->
                Box(
                    Modifier
                        .offset(x = (cx / LocalDensity.current.density).dp,
                            y = (-diameter * 0.3f / LocalDensity.current.density).dp)
                        .size((diameter / LocalDensity.current.density).dp)
                        .clip(CircleShape)
                        .background(color.copy(alpha = 0.16f))
                )
            }
        }
        // Scrim so the text reads over the art.
        Box(Modifier.fillMaxSize().background(Color(0x8C020A1E)))
        Column(
            modifier = Modifier.align(Alignment.CenterStart)
                .padding(horizontal = if (compact) 18.dp else 26.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (game.isLive(model.now)) LiveBadge()
                Text("${game.sport.title} · ${game.competition}".uppercase(),
                    style = Type.eyebrow.copy(color = GS.bannerText),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(game.title, style = Type.display.copy(fontSize = if (compact) 32.sp else 42.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(TimeFmt.whenLabel(game, model.now), style = Type.body.copy(color = GS.bannerText, fontSize = 13.sp))
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GsButton("Play", {
                    // autoStartGuard is always called first. The game opens only when it returns
                    // false and the game is not live; otherwise this click does nothing here.
                    if (!model.autoStartGuard(game) && !game.isLive(model.now)) model.openGame(game)
                },
                    Modifier.focusMemory(screen, "feat-play", true),
                    icon = GsIcons.play, primary = true)
                GsButton("Game details", { model.openGame(game) },
                    Modifier.focusMemory(screen, "feat-open"))
            }
        }
    }
}
