package tv.belvavio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.belvavio.app.model.Game

@Composable
fun HomeScreen(model: AppViewModel, w: Float, home: Screen.Home) {
    val hp = pagePad(w)
    val g = model.featured
    val live = model.liveGames
    val soon = model.upcomingGames
    // Scroll state lives on the screen under "main"; GameRow uses "live", "soon" and "row-<sport>"
    // on the same screen, so these keys must stay distinct.
    LazyColumn(
        state = home.list("main"),
        contentPadding = PaddingValues(horizontal = hp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        // Only one of these three items is emitted: the featured banner wins even while loading,
        // and the error box appears only when there is no featured game and loading has finished.
        when {
            g != null -> item(key = "featured") {
                FeaturedBanner(model, home, g)
            }
            model.loading -> item(key = "loading") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = C.accentSoft,
                        strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp))
                    Text("Loading today’s scores…", style = Type.caption)
                }
            }
            else -> item(key = "error") {
                ErrorBox(model, home)
            }
        }

        if (live.isNotEmpty()) {
            item(key = "live-h") {
                SectionHeader("Live now") { Text("${live.size} on now", style = Type.small) }
            }
            item(key = "live") { GameRow(model, home, "live", live) }
        }
        if (soon.isNotEmpty()) {
            item(key = "soon-h") {
                SectionHeader("Coming up") { Text("Kicks off soon", style = Type.small) }
            }
            item(key = "soon") { GameRow(model, home, "soon", soon) }
        }
        for (sport in model.picked) {
            val g2 = model.gamesFor(sport)
            // Item keys derive from sport.name, so two picked sports sharing a name would clash in
            // the lazy list.
            item(key = "h-${sport.name}") {
                SectionHeader(sport.title) {
                    GsButton("See all", { model.openSport(sport) }, Modifier.focusMemory(home, "all-${sport.name}"))
                }
            }
            // The row item is always emitted, so the header's "See all" stays reachable even with
            // no games. A sport marked coming soon shows that message ahead of the loading text.
            item(key = "r-${sport.name}") {
                // Rows are capped at 12 cards; "See all" opens the full list.
                if (g2.isNotEmpty()) GameRow(model, home, "row-${sport.name}", g2.take(12))
                else if (sport.comingSoon) EmptyBox("${sport.title} is coming soon.")
                else if (model.loading) EmptyBox("Loading…")
                else EmptyBox("No games scheduled this week.")
            }
        }
    }
}

@Composable
private fun FeaturedBanner(model: AppViewModel, s: Screen, g: Game) {
    val win = rememberWindowInfo()
    Box(
        Modifier
            .fillMaxWidth()
            .focusGroup()
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF15243F), C.panelHi)))
            .border(1.dp, C.accentSoft.copy(alpha = 0.30f), RoundedCornerShape(24.dp))
            .patternTint(g.sport.accent, 0.10f)
            .padding(28.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val hue = if (g.isLive) C.danger else C.info
                    Text("● ${g.status.label}", color = hue, style = Type.caption)
                    Spacer(Modifier.width(12.dp))
                    Text(g.startTimeLocal, style = Type.caption)
                }
                Spacer(Modifier.height(6.dp))
                Text("${g.away.name}   @   ${g.home.name}", style = TextStyle(
                    fontFamily = FontFamily.Serif, fontWeight = FontWeight.SemiBold,
                    fontSize = if (win.compact) 22.sp else 28.sp, color = C.textPrimary,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)))
                Spacer(Modifier.height(10.dp))
                // The network part is added only when present, e.g. "Hockey · Final" when network
                // is null.
                Text("${g.sport.title} · ${g.context}" + (g.network?.let { " · $it" } ?: ""),
                    style = Type.body)
                Spacer(Modifier.height(16.dp))
                Row {
                    GsButton("Trace the route", { model.openGame(g) },
                        modifier = s.initialFocus("featured"))
                    Spacer(Modifier.width(12.dp))
                    GsButton("All games", { model.openSport(g.sport) },
                        GsButtonStyle.LIGHT, Modifier)
                }
            }
            // The globe keeps a fixed 320×210 size; only the title font shrinks on compact
            // windows.
            Box(Modifier.padding(start = 16.dp)) { GlobeView(w = 320f, h = 210f, item = g) }
        }
    }
}

@Composable
private fun ErrorBox(model: AppViewModel, s: Screen) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(C.panel).padding(22.dp),
    ) {
        Text("No scores yet this session.", style = Type.bodyBold)
        Spacer(Modifier.height(4.dp))
        // A null message falls back to "Unknown error", so the box never shows blank text.
        Text(model.errorMessage ?: "Unknown error", style = Type.small)
        Spacer(Modifier.height(14.dp))
        GsButton("Retry", { model.reload() }, modifier = s.focusMemory("retry"))
    }
}

// Horizontal strip of game cards; the scroll state is kept on the screen under the given key.
@Composable
private fun GameRow(vm: AppViewModel, screen: Screen, key: String, games: List<Game>) {
    val cw = cardWidth()
    LazyRow(
        state = screen.list(key),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Lazy list keys must be unique, so duplicate game ids in one list fail. The focus key
        // includes the row key, so a game shown in both "live" and its sport row keeps separate
        // focus entries.
        items(games, key = { it.id }) { game ->
            GameCard(game, cw, { vm.openGame(game) }, Modifier.focusMemory(screen, "$key-${game.id}"))
        }
    }
}
