/*
 * Builds the app's main Compose screens: Home, Live, Favourites, Sports, a single sport's page,
 * Settings and sport onboarding. Each screen takes an AppViewModel and its Screen value. It reads
 * lists or flags from the view model, lays them out in a LazyColumn or LazyVerticalGrid, and sends
 * clicks back as view-model calls such as openGame, go, back or refresh. The scroll state comes
 * from the Screen under a string key, so the same key gives back the same state. Focus targets are
 * tagged through focusMemory on that Screen. Lazy item keys must be unique within each list, which
 * the key prefixes below keep apart.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import tv.belvavio.app.R
import tv.belvavio.app.data.Repository
import tv.belvavio.app.model.Game
import tv.belvavio.app.model.Sport
import tv.belvavio.app.stream.SessionCache

// --------------------------------------------------------- responsive sizing
// Compact layouts get tighter padding, narrower cards and a 2-column grid.
@Composable private fun pagePadding(): Dp = if (LocalCompact.current) 16.dp else 28.dp
/**
 * Card width for game rows: 168.dp when compact, 200.dp otherwise. GameRow reads it once per row,
 * outside the lazy item lambdas.
 */
@Composable private fun cardWidth(): Dp = if (LocalCompact.current) 168.dp else 200.dp
/**
 * Column count shared by GameGrid, LiveScreen, SportsScreen and SportScreen: two columns when
 * compact, four otherwise.
 */
@Composable private fun gridColumns(): GridCells.Fixed = GridCells.Fixed(if (LocalCompact.current) 2 else 4)

// --------------------------------------------------------------------- home
@Composable
fun HomeScreen(vm: AppViewModel, screen: Screen.Home) {
    // vm.now must not be null whenever the non-compact top bar is drawn, because the clock line
    // below dereferences it with !!.
    val now = vm.now
    // In compact mode the wordmark row is left out entirely, so the list starts at the top of the
    // screen.
    val compact = LocalCompact.current
    // The same value pads the top bar's start and end and the list's content padding, so the
    // wordmark lines up with the list's left edge.
    val pad = pagePadding()
    // Compute the derived lists at the screen level so the lazy column's
    // content can capture them.
    val featured = vm.featured()
    val live = vm.liveGames()
    val soon = vm.soonGames()
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    )
    {
        // top bar — wordmark + status; hidden in compact mode.
        if (!compact) {
            // The weighted Spacer takes all free width, pushing the optional "Updating…" text and
            // the clock to the right edge.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = pad, top = 14.dp, end = pad),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Wordmark(22)
                Spacer(Modifier.weight(1f))
                // The status text appears only while vm.loading is true. The clock stays in place
                // either way.
                if (vm.loading)
                    Text("Updating…", style = Type.small, modifier = Modifier.padding(end = 14.dp))
                Text(TimeFmt.clock(now!!), style = Type.body.copy(color = GS.muted))
            }
        }
        // weight(1f) gives the list whatever height the top bar leaves over. Its scroll position
        // is stored on the Home screen under "main".
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(start = pad, top = 4.dp, end = pad, bottom = 28.dp),
            state = screen.list("main"),
        ) {
            // Passes this LazyListScope in explicitly, so homeScreenContent can add items without
            // being a scope extension.
            homeScreenContent(featured, vm, live, soon, screen, this)
        }
    }
}

/**
 * The body of [HomeScreen]'s list: the featured game, else the loading row or the error box, then
 * Live now, Starting soon and one row per picked sport.
 */
private fun homeScreenContent(featured: Game?, model: AppViewModel, live: List<Game>, soon: List<Game>, home: Screen.Home, scope: LazyListScope) {
    // The first section is exactly one item. With a featured game, its banner is shown even while
    // loading. Without one, the loading row is shown while vm.loading is true, and otherwise the
    // error box.
    with(scope) {
        when {
            featured != null -> item(key = "featured") {
                FeaturedBanner(model, home, featured)
            }
            // The spinner item content comes pre-built from ScreensComposables, not from an inline
            // lambda.
            model.loading -> item(key = "loading", content = ScreensComposables.loadingBoxItem)
            else -> item(key = "error") {
                ErrorBox(model, home)
            }
        }

        // An empty live list adds neither the header nor the row, so no empty "Live now" heading
        // appears.
        if (live.isNotEmpty()) {
            item(key = "live-h") {
                // The trailing text counts the whole live list. For example, five live games show
                // "5 on now".
                SectionHeader("Live now") { Text("${live.size} on now", style = Type.small) }
            }
            // The row key "live" is also the LazyRow's scroll-state key on the Home screen, so the
            // strip keeps its offset separately from the other rows.
            item(key = "live") { GameRow(model, home, "live", live) }
        }
        if (soon.isNotEmpty()) {
            item(key = "soon-h", content = ScreensComposables.startingSoonHeader)
            item(key = "soon") { GameRow(model, home, "soon", soon) }
        }
        // Item keys are built from sport.name. A sport listed twice in model.picked would
        // therefore give duplicate keys, which LazyColumn rejects at runtime.
        for (sport in model.picked) {
            // Games are looked up while the list content is built, not inside the item, so the
            // item lambda captures this list.
            val sportGames = model.gamesFor(sport)
            item(key = "h-${sport.name}") {
                SectionHeader(sport.title) {
                    // Each "See all" button gets its own focus key, "all-" plus the sport name, so
                    // focus can return to the right sport's button.
                    GsButton("See all", { model.openSport(sport) }, Modifier.focusMemory(home, "all-${sport.name}"))
                }
            }
            item(key = "r-${sport.name}") {
                // Shows at most the first 12 games. With no games, the empty message is chosen in
                // this order: comingSoon, then loading, then "No games scheduled".
                if (sportGames.isNotEmpty()) GameRow(model, home, "row-${sport.name}", sportGames.take(12))
                else if (sport.comingSoon) EmptyBox("${sport.title} is coming soon.")
                else if (model.loading) EmptyBox("Loading…")
                else EmptyBox("No games scheduled this week.")
            }
        }
    }
}

// Horizontal strip of game cards; the scroll state is kept on the screen under the given key.
@Composable
private fun GameRow(vm: AppViewModel, screen: Screen, key: String, games: List<Game>) {
    // Read here in the composable, because cardWidth is @Composable and can't be called from the
    // lazy item lambdas.
    val cw = cardWidth()
    LazyRow(
        state = screen.list(key),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Builds count-based items, with the key and content-type helpers given the game list and
        // an id selector. Each slot's content comes from GameRowItemContent, which is invoked with
        // the item scope and the index.
        items(games.size, GameRowKeyAt<Game>({ it.id }, games), GameRowContentTypeAt(GameRowNoKey, games)) { GameRowItemContent(games, vm, cw, screen, key)(this, it) }
    }
}

@Composable
private fun FeaturedBanner(model: AppViewModel, screen: Screen, game: Game) {
    // Compact mode makes the banner taller (220.dp instead of 184.dp) and drops its top padding.
    val compact = LocalCompact.current
    // While the game is live, warm its stream as the banner appears; headline games are warmed
    // again after ranking. All failures are ignored.
    LaunchedEffect(game.id) {
        // Keyed on game.id, so the warm-up runs again only when a different game becomes featured.
        // Nothing is warmed for a game that isn't live at the moment this effect starts.
        if (!game.isLive(model.now)) return@LaunchedEffect
        // Only the first playable link is warmed. A thrown error or an empty list simply skips the
        // warm call.
        runCatching { Repository.playable(Repository.links(game)) }.getOrNull()
            ?.firstOrNull()?.let { SessionCache.warm(it) }
        // A second warm-up runs only for headline games, and only once rank has returned without
        // throwing. It then warms the first playable link from a fresh links lookup.
        if (!Repository.headline(game)) return@LaunchedEffect
        if (runCatching { Repository.rank(game) }.isFailure) return@LaunchedEffect
        runCatching { Repository.playable(Repository.links(game)) }.getOrNull()
            ?.firstOrNull()?.let { SessionCache.warm(it) }
    }
    // One shape is used by clip and by border, so the outline follows the clipped corners.
    val shape = RoundedCornerShape(14.dp)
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
            // maxWidth is in pixels. Every orb position and size below is a fraction of it,
            // converted to dp by dividing by the density.
            val w = constraints.maxWidth.toFloat()
            // Each triple is colour, x centre and diameter. With a 1000 px wide banner at density
            // 2, the first orb sits at x 90.dp, is 80.dp across and is lifted by 24.dp.
            val orbs = listOf(
                Triple(GS.banner, w * 0.18f, w * 0.16f),
                Triple(GS.banner, w * 0.62f, w * 0.28f),
                Triple(GS.banner, w * 0.42f, w * 0.52f),
            )
            // All three orbs use GS.banner at alpha 0.16. Each is shifted up by 30% of its own
            // diameter, so its top part is clipped off by the banner shape.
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
        // The text column is vertically centred on the left, over the scrim. Its horizontal
        // padding narrows in compact mode.
        Column(
            modifier = Modifier.align(Alignment.CenterStart)
                .padding(horizontal = if (compact) 18.dp else 26.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The live badge is shown only while the game is live at model.now. The sport and
            // competition line is uppercased and cut to one line.
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (game.isLive(model.now)) LiveBadge()
                Text("${game.sport.title} · ${game.competition}".uppercase(),
                    style = Type.eyebrow.copy(color = GS.bannerText),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(game.title, style = Type.display.copy(fontSize = if (compact) 32.sp else 42.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Muted line built by TimeFmt.whenLabel from the game and the current time.
            Text(TimeFmt.whenLabel(game, model.now), style = Type.body.copy(color = GS.bannerText, fontSize = 13.sp))
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // openGame is called only when autoStartGuard returns false and the game isn't
                // live at model.now. In every other case the Play click does nothing further here.
                GsButton("Play", {
                    if (!model.autoStartGuard(game) && !game.isLive(model.now)) model.openGame(game)
                },
                    Modifier.focusMemory(screen, "feat-play", true),
                    icon = GsIcons.play, primary = true)
                // "Game details" always calls openGame, with no guard check.
                GsButton("Game details", { model.openGame(game) },
                    Modifier.focusMemory(screen, "feat-open"))
            }
        }
    }
}

// MARK: - Home

private fun featuredBannerPlayer(model: AppViewModel, game: Game) {
    model.go(Screen.Player(game, null, 0))
}

/** A data-loading indicator (spinner + muted message). */
@Composable
internal fun LoadingBox() {
    // The row centres the 28.dp spinner and its message horizontally, 30.dp below whatever comes
    // before it.
    Row(
        modifier = Modifier
            .padding(top = 30.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = GS.blue,
            strokeWidth = 3.dp,
        )
        Text("Loading the schedule…", style = Type.body.copy(color = GS.muted), modifier = Modifier.padding(start = 14.dp))
    }
}

/**
 * Shown when there is no featured game and nothing is loading.
 */
@Composable
private fun ErrorBox(model: AppViewModel, screen: Screen) {
    // The message and the retry button stack with 12.dp between them, aligned to the start.
    Column(modifier = Modifier.padding(top = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // A null loadError falls back to "Nothing to show yet."
        EmptyBox(model.loadError ?: "Nothing to show yet.")
        // The retry button is marked as the initial focus target under the key "retry". Pressing
        // it calls model.refresh().
        GsButton("Try again", { model.refresh() }, Modifier.focusMemory(screen, "retry", true), GsIcons.refresh)
    }
}

/**
 * header and empty are optional. A null header adds no header item, and a null empty means an
 * empty list shows nothing below the header.
 */
@Composable
private fun GameGrid(model: AppViewModel, screen: Screen, games: List<Game>, header: @Composable (() -> Unit)?, empty: String?, firstFocus: Boolean = true) {
    // Padding and column count are read here, outside the grid content lambda, because both
    // helpers are @Composable.
    val pad = pagePadding()
    val columns = gridColumns()
    // The grid's scroll state is stored on the given screen under "grid".
    val grid = screen.grid("grid")
    LazyVerticalGrid(
        columns = columns,
        state = grid,
        contentPadding = PaddingValues(pad, 18.dp, pad, 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxSize(),
        content = {
            if (header != null) {
                // maxLineSpan makes the header fill a whole row whatever the column count.
                item(key = "header", span = { GridItemSpan(maxLineSpan) }) { Box(modifier = Modifier.padding(bottom = 4.dp)) { header() } }
            }
            if (games.isEmpty()) {
                // An empty message needs both an empty games list and a non-null empty string.
                if (empty != null)
                item(key = "empty", span = { GridItemSpan(maxLineSpan) }) { EmptyBox(empty) }
            } else {
                // Cards are keyed by game id. Only the first card, at index 0, is tagged for focus
                // memory, and firstFocus is passed as its third argument.
                itemsIndexed(games, key = { _, it -> it.id }) { index, game ->
                    GameCard(game, model.now, { model.openGame(game) }, if (index == 0) Modifier.focusMemory(screen, "grid", firstFocus) else Modifier)
                }
            }
        },
    )
}

@Composable
internal fun PageTitle(title: String, subtitle: String? = null) {
    // The title takes all the width the subtitle leaves. Both sit on the row's bottom edge, so the
    // smaller subtitle lines up with the title's baseline area.
    Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), Arrangement.Start, Alignment.Bottom) {
        Text(title, Modifier.weight(1f), style = Type.h1)
        if (subtitle != null) Text(subtitle, style = Type.small.copy(fontSize = 13.sp))
    }
}

// Sports shown first on the live screen, in this order; the rest follow by ordinal.
private val LIVE_FIRST = listOf(Sport.RUGBY_LEAGUE, Sport.MMA)

@Composable
fun LiveScreen(vm: AppViewModel, screen: Screen.Live) {
    // Groups keep the order in which each sport first appears in the live list, and each game's
    // order within its sport.
    val games = vm.liveGames()
    val grouped = games.groupBy { it.sport }
    // Sorts first by position in LIVE_FIRST (0 or 1), with any other sport scored 99, then by enum
    // ordinal. For example, MMA comes before every sport not listed, and unlisted sports follow
    // one another by ordinal.
    val ordered = grouped.toList().sortedWith(
        compareBy({ LIVE_FIRST.indexOf(it.first).let { i -> if (i < 0) 99 else i } }, { it.first.ordinal })
    )
    // Read outside the grid lambda, because the sizing helpers and screen.grid are called while
    // composing.
    val pad = pagePadding()
    val columns = gridColumns()
    val grid = screen.grid("grid")
    // Passed by position: columns, modifier and then state, taken from the Live screen under
    // "grid".
    LazyVerticalGrid(columns, Modifier.fillMaxSize(), grid,
        contentPadding = PaddingValues(pad, 18.dp, pad, 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Hands the full live list (used for the count and the empty check) and the sorted groups
        // to the grid builder.
        liveScreenGrid(games, ordered, vm, screen)
    }
}

// Grid content of GameGrid: a full-width header, an optional full-width empty message, then one card per game.
private fun LazyGridScope.gameGridContent(
    list: List<Game>,
    empty: String?,
    header: @Composable () -> Unit,
    model: AppViewModel,
    screen: Screen,
    comingUp: Boolean,
) {
    // Adds a header item spanning the whole row, with no key.
    item(span = { GridItemSpan(maxLineSpan) }) { header() }
    if (list.isEmpty() && empty != null) {
        item(span = { GridItemSpan(maxLineSpan) }) { EmptyBox(empty) }
    }
    items(list, key = { it.id }) { g ->
        GameCard(g, model.now, { model.openGame(g) })
    }
}

@Composable
fun FavouritesScreen(vm: AppViewModel, screen: Screen.Favourites) {
    // Favourite games are read once per composition and passed to GameGrid as its card list.
    val favGames = vm.favouriteGames()
    GameGrid(vm, screen,
        favGames,
        {
            // The whole header (title, note, follow chips and "Coming up" heading) is a single
            // full-width grid item.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                PageTitle("Favourites")
                Text("Games from the teams and competitions you follow. Select one to unfollow it. (Favourite TV channels live under Live TV → Favourites.)", style = Type.small.copy(fontSize = 13.sp))
                // With no follows, the header shows its own empty message. The empty argument
                // below is then null, so no second message appears under it.
                if (vm.follows.isEmpty()) {
                    EmptyBox("You're not following anything yet. Open any game and choose Follow.")
                } else {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(vertical = 4.dp)) {
                        // One chip per follow string, keyed by the string itself. Two identical
                        // follow strings would therefore clash as LazyRow keys.
                        items(vm.follows.size, FavouritesKeyAt<String>({ it }, vm.follows), FavouritesContentTypeAt(FavouritesNoKey, vm.follows)) { FavouritesItemContent(vm.follows, vm)(this, it) }
                    }
                }
                // The "Coming up" heading appears only when something is followed, directly above
                // the game cards.
                if (vm.follows.isNotEmpty()) SectionHeader("Coming up")
            }
        }, if (vm.follows.isEmpty()) null else "Nothing scheduled for them this week.")
}

private fun LazyGridScope.liveScreenGrid(live: List<Game>, bySport: List<Pair<Sport, List<Game>>>, vm: AppViewModel, screen: Screen.Live) {
    // The title counts every live game. With none live, the loading flag chooses between
    // "Loading…" and the "Nothing live" message.
    item(span = { GridItemSpan(maxLineSpan) }) { PageTitle("Live sport", "${live.size} on now") }
    // This message has no key, so it sits next to the other key-less items at the top of the grid.
    if (live.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { EmptyBox(if (vm.loading) "Loading…" else "Nothing live right now. Check Starting soon on Home.") }
    // Each sport gets a full-width heading keyed "h-" plus its name, followed by its own cards.
    for ((sport, sGames) in bySport) {
        // The trailing count is for this sport only. For example, three live games in one sport
        // show "3 live".
        item(key = "h-" + sport.name, span = { GridItemSpan(maxLineSpan) }) { SectionHeader(sport.title, trailing = { Text("${sGames.size} live", style = Type.small) }) }
        // Cards are keyed by game id. Since groupBy puts each game under exactly one sport, a game
        // appears once in the grid.
        items(
            count = sGames.size,
            key = { i -> sGames[i].id }
        ) { i -> GameCard(sGames[i], vm.now, { vm.openGame(sGames[i]) }) }
    }
}

/**
 * One card per sport, below a full-width banner and a full-width "Replays" card. Sports
 * without games are hidden unless showEmptySports is on.
 */
@Composable
fun SportsScreen(vm: AppViewModel, screen: Screen.Sports) {
    val pad = pagePadding()
    // Keeps the enum order. A sport is hidden only when it has no games and showEmptySports is
    // off.
    val sports = Sport.entries.filter { vm.showEmptySports || vm.gamesFor(it).isNotEmpty() }
    val columns = gridColumns()
    val gridState = screen.grid("grid")
    LazyVerticalGrid(
        columns = columns,
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(start = pad, top = 18.dp, end = pad, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The page title content is pre-built in ScreensComposables, not written as an inline
        // lambda.
        item(span = { GridItemSpan(maxLineSpan) }, content = ScreensComposables.sportsPageTitleItem)
        // The full-width Replays card always shows, whatever the sport filter. It is the initial
        // focus target under "replays", and pressing it opens replays.
        item(key = "replays", span = { GridItemSpan(maxLineSpan) }) {
            FocusCard(
                onClick = { vm.openReplays() },
                modifier = Modifier.fillMaxWidth().focusMemory(screen, "replays", true),
                color = GS.banner, border = GS.bannerBorder,
                content = ScreensComposables.replayRow,
            )
        }
        // Adds the sport cards after the title and the Replays card.
        SportsGridItem(sports, vm, screen)
    }
}

/**
 * A sport's games for one day, grouped by competition, with a strip of days to pick from.
 */
@Composable
fun SportScreen(vm: AppViewModel, screen: Screen.SportPage) {
    // vm.now is dereferenced below with !!, so it must be set before this screen composes.
    val now = vm.now
    val pad = pagePadding()
    // The sport comes from the screen value. The selected day is screen.day, and today is used
    // when that is null.
    val sport = screen.sport
    val allGames = vm.gamesFor(sport)
    // Days to offer: today plus every local day that has one of this sport's games,
    // soonest first, at most 8.
    val today = TimeFmt.localDate(now!!)
    // Today is always one of the candidates. For example, if today is day D and games fall on D,
    // D+1 and D+3, the buttons are D, D+1 and D+3. A game on a day before D sorts in front of it,
    // and only the first eight dates are kept.
    val dates = (listOf(today) + allGames.map { TimeFmt.localDate(it.start) })
        .distinct().sorted().take(8)
    // If the selected day isn't among the offered dates, no day button shows as active.
    val day = screen.day ?: today
    // Days are compared as local dates from TimeFmt.localDate, so a game belongs to the day its
    // start falls on locally.
    val dayGames = allGames.filter { TimeFmt.localDate(it.start) == day }
    // groupBy keeps competitions in the order they first appear among that day's games.
    val groups = dayGames.groupBy { it.competition }
    val columns = gridColumns()
    val gridState = screen.grid("grid")
    LazyVerticalGrid(
        columns = columns,
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(start = pad, top = 18.dp, end = pad, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Passes today's-day selection and the whole week's games along, so the header count and
        // empty message can tell "no games at all" from "none on this day".
        sportScreenGrid(sport, dayGames, groups, screen, vm, allGames, dates, now, day, this)
    }
}

/**
 * Sport page: header with back button and weekly count, the day selector row,
 * then the selected day's games grouped under their headings, or an empty message.
 */
private fun sportScreenGrid(
    sport: Sport, games: List<Game>, gamesByCompetition: Map<String, List<Game>>, page: Screen.SportPage, model: AppViewModel,
    weekGames: List<Game>, days: List<LocalDate>, now: Instant, selectedDay: LocalDate, scope: LazyGridScope,
) {
    // The header row holds a Back button (calls model.back()), the sport title taking the spare
    // width, and a count of the week's games shown only when there are any.
    with(scope) {
    item(span = { GridItemSpan(maxLineSpan) }) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            GsButton("Back", { model.back() }, Modifier.focusMemory(page, "back"), icon = GsIcons.back)
            Text(sport.title, style = Type.h1, modifier = Modifier.weight(1f))
            if (weekGames.isNotEmpty()) Text("${weekGames.size} games this week", style = Type.small.copy(fontSize = 13.sp))
        }
    }

    // Sports marked comingSoon get no day selector.
    if (!sport.comingSoon) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 2.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Day buttons are keyed by the date's string form. Pressing one writes page.day,
                // which SportScreen reads as the selected day. The active button is also the one
                // tagged as the initial focus target.
                items(days, key = { it.toString() }) { day ->
                    GsButton(
                        TimeFmt.day(day, now), { page.day = day },
                        active = day == selectedDay,
                        modifier = Modifier.focusMemory(page, "day-$day", day == selectedDay),
                    )
                }
            }
        }
    }

    // comingSoon wins over every other message. Otherwise the empty text tells an empty week apart
    // from an empty selected day, using the lowercased day label.
    if (sport.comingSoon) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            EmptyBox("${sport.title} is coming soon.")
        }
    } else if (games.isEmpty()) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            EmptyBox(
                if (weekGames.isEmpty()) "No ${sport.title} games scheduled this week."
                else "Nothing on ${TimeFmt.day(selectedDay, now).lowercase()}. Try another day.",
            )
        }
    }

    // This loop runs whatever the messages above said. Each competition heading is keyed "h-" plus
    // its label, so two competitions can't share a label here, because the groups map has one
    // entry per label.
    gamesByCompetition.forEach { (label, dayGames) ->
        item(key = "h-$label", span = { GridItemSpan(maxLineSpan) }) {
            Text(
                label.uppercase(),
                modifier = Modifier.padding(top = 10.dp),
                style = Type.h2.copy(color = GS.soft, fontSize = 13.sp),
            )
        }
        // Each card is tagged with its game id as the focus key, so focus can come back to the
        // same card.
        items(dayGames, key = { it.id }) { g ->
            GameCard(
                g,
                now,
                modifier = Modifier.focusMemory(page, g.id),
                onClick = { model.openGame(g) },
            )
        }
    }
    }
}

@Composable
/** Settings: open the onboarding editor for everything, or refresh on demand. */
internal fun SettingsScreen(vm: AppViewModel, screen: Screen.Settings) {
    // Padding feeds the list's start and end content padding, with fixed 18.dp top and 28.dp
    // bottom.
    val padding = pagePadding()
    val listState = screen.list("main")
    LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(padding, 18.dp, padding, 28.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item(content = ScreensComposables.settingsPageTitleItem)
        item {
            // Summarises the picks. No picks shows "None picked". Every sport picked shows "All N
            // sports", which is checked before the size-three case. Three or fewer picks list
            // their titles. For example, five picks out of a longer list show the first three
            // titles plus " + 2 more".
            val picked = vm.picked
            val pickedText = when {
                picked.isEmpty() -> "None picked"
                picked.size == Sport.entries.size -> "All ${picked.size} sports"
                picked.size <= 3 -> picked.joinToString(", ") { it.title }
                else -> picked.take(3).joinToString(", ") { it.title } + " + ${picked.size - 3} more"
            }
            // The row is the screen's initial focus target under "sports". Pressing it opens a
            // fresh onboarding screen.
            SettingRow("Your sports", pickedText, screen, "sports", true) { vm.go(Screen.Onboarding()) }
        }
        item {
            // The value turns blue while the option is on, because checked follows
            // showEmptySports.
            SettingRow("Show sports with no games", if (vm.showEmptySports) "On" else "Off", screen, "empty", checked = vm.showEmptySports) { vm.toggleShowEmptySports() }
        }
        // The label shows "Updating…" while a load runs. Pressing the row calls vm.refresh().
        item { SettingRow("Refresh the schedule", if (vm.loading) "Updating…" else "Updates every 5 minutes", screen, "refresh") { vm.refresh() } }
        item {
            // confirmDisconnect is held with remember inside this lazy item, so it lasts only
            // while the item stays composed.
            val account = vm.debridAccount
            // The first press only arms the disconnect; a second press performs it.
            var confirmDisconnect by remember { mutableStateOf(false) }
            // The armed state outranks the account text. A premium account shows the service name
            // and username, plus the expiry date when there is one, formatted as day, short
            // English month and year in the device's time zone.
            val value = when {
                confirmDisconnect -> "Select again to disconnect this device"
                account == null -> "Not linked, select to set up"
                account.premium -> "${vm.service.name}: ${account.username}" + (account.expiration?.let { " until ${DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH).format(it.atZone(ZoneId.systemDefault()))}" } ?: "")
                else -> "${vm.service.name}: subscription has run out"
            }
            // checked follows the armed flag, so the value turns blue while a second press would
            // disconnect.
            SettingRow("Movies & TV Shows account", value, screen, "rd", checked = confirmDisconnect) {
                // Without an account, the press switches to the Movies screen through vm.root
                // instead of arming anything. The second press disconnects and then clears the
                // flag.
                if (account == null) {
                    vm.root(Screen.Movies())
                } else if (confirmDisconnect) {
                    vm.disconnectDebrid()
                    confirmDisconnect = false
                } else {
                    confirmDisconnect = true
                }
            }
        }
        // Shows the device's zone id. The click handler is empty, so pressing the row does
        // nothing.
        item { SettingRow("Time zone", ZoneId.systemDefault().id + ", from the device", screen, "tz") { } }
        item {
            // The context is read while composing, because LocalContext can't be read inside the
            // click lambda.
            val context = LocalContext.current
            // The when below is exhaustive over Ready, Downloading and None, so it needs no else
            // branch.
            val state = vm.update
            // Progress is a fraction turned into a whole percentage by truncation. For example,
            // 0.457 shows 45%.
            val ready = state is UpdateState.Ready
            val value = when (state) {
                is UpdateState.Ready -> "Version ${state.version} is ready, select to install"
                is UpdateState.Downloading -> "Downloading ${state.version}… ${(state.progress * 100).toInt()}%"
                UpdateState.None -> "Version 0.5.32, select to check"
            }
            // A ready update turns the value blue. Pressing installs it with the context read
            // above. In the other states, pressing starts a manual check.
            SettingRow("Updates", value, screen, "updates", checked = ready) {
                if (state is UpdateState.Ready) vm.installUpdate(context) else vm.checkForUpdate(manual = true)
            }
        }
        // The extra message line is added only while vm.updateMessage is not null.
        vm.updateMessage?.let { item { Text(it, style = Type.small.copy(fontSize = 13.sp), modifier = Modifier.padding(start = 4.dp)) } }
    }
}

/**
 * Settings entry with label left and value right, the value blue when checked is set, otherwise
 * muted.
 */
@Composable
private fun SettingRow(
    label: String,
    value: String,
    screen: Screen,
    key: String,
    initial: Boolean = false,
    checked: Boolean = false,
    onClick: () -> Unit,
) {
    // initial is passed to focusMemory along with this row's key, and the whole card is the click
    // target.
    FocusCard(onClick = onClick, modifier = Modifier.fillMaxWidth().focusMemory(screen, key, initial)) {
        // The label never wraps. The value takes the remaining width after the fixed 24.dp gap,
        // right-aligned, on up to two lines with an ellipsis.
        Row(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), Arrangement.Start, Alignment.CenterVertically) {
            Text(label, style = Type.body.copy(fontWeight = FontWeight.SemiBold), softWrap = false, maxLines = 1)
            Spacer(Modifier.width(24.dp))
            Text(
                value,
                style = Type.small.copy(color = if (checked) GS.blue else GS.muted, fontSize = 13.sp, textAlign = TextAlign.End),
                maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
            )
        }
    }
}

/** Pick your sports: a focusable multi-select grid. */
@Composable
fun OnboardingScreen(vm: AppViewModel, screen: Screen.Onboarding) {
    // Onboarding sizes its columns and padding from LocalCompact directly, not through the shared
    // helpers, so its wide padding is 48.dp.
    val compact = LocalCompact.current
    LazyVerticalGrid(
        columns = GridCells.Fixed(if (compact) 2 else 4),
        modifier = Modifier.fillMaxSize().background(GS.bg),
        state = screen.grid("grid"),
        contentPadding = PaddingValues(
            start = if (compact) 16.dp else 48.dp, top = if (compact) 20.dp else 28.dp,
            end = if (compact) 16.dp else 48.dp, bottom = 28.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The logo, the instructions and the select-all buttons form one full-width grid item
        // above the sport tiles.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Crop fills the fixed box. BiasAlignment(0f, 0.06f) keeps the image centred
                // horizontally and shifts the cropped area slightly below the vertical centre.
                Image(
                    painter = painterResource(R.drawable.logo_wide),
                    contentDescription = "BelvaVio",
                    modifier = Modifier.width(if (compact) 358.dp else 520.dp).height(if (compact) 84.dp else 110.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .border(1.dp, GS.bannerBorder, RoundedCornerShape(14.dp)),
                    alignment = BiasAlignment(0f, 0.06f),
                    contentScale = ContentScale.Crop,
                )
                Text("Pick your sports", style = Type.h1.copy(fontSize = if (compact) 24.sp else 28.sp), modifier = Modifier.padding(top = 10.dp))
                Text(
                    "They go first on Home, in the order you pick them. Change them any time in Settings.",
                    style = Type.body.copy(color = GS.muted),
                )
                // Quick select/unselect all.
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // These buttons change the whole pick set in one call each, with no per-sport
                    // toggling.
                    GsButton("Select all", { vm.pickAll() }, icon = GsIcons.check)
                    GsButton("Unselect all", { vm.unpickAll() }, icon = GsIcons.close)
                }
            }
        }
        // One tile per enum entry, keyed by name and in enum order. Only the first entry is passed
        // true as its focusMemory flag.
        items(Sport.entries, key = { it.name }) { s ->
            val compact = LocalCompact.current
            // Membership in vm.picked decides the tile's selected state, background, border and
            // text colour.
            val on = s in vm.picked
            // selectable with Role.Checkbox reports a checked or unchecked state to accessibility,
            // and each press calls toggleSport.
            Row(
                Modifier.height(64.dp)
                    .focusMemory(screen, s.name, s == Sport.entries.first())
                    .focusable()
                    .selectable(selected = on, onClick = { vm.toggleSport(s) }, role = Role.Checkbox)
                    .background(
                        when { on -> GS.picked; else -> GS.card },
                        RoundedCornerShape(14.dp),
                    )
                    .border(1.dp, if (on) GS.blue else GS.border, RoundedCornerShape(14.dp)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The empty Box takes the same modifier as the check icon, so titles line up
                // whether a tile is picked or not.
                val mark = Modifier.size(if (compact) 38.dp else 44.dp).padding(start = 8.dp, end = 6.dp)
                if (on) Icon(
                    GsIcons.check, null, tint = GS.blue, modifier = mark,
                )
                else Box(mark)
                Text(
                    s.title, color = if (on) GS.text else GS.soft,
                    style = Type.button.copy(fontSize = if (compact) 14.sp else 16.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).padding(end = 12.dp),
                )
            }
        }
        // The footer spans the full row. Its text shows how many sports are picked, or asks for at
        // least one.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (vm.picked.isEmpty()) "Pick at least one sport" else "${vm.picked.size} picked",
                    style = Type.body.copy(color = GS.muted), modifier = Modifier.weight(1f),
                )
                // Continue is disabled while nothing is picked, so finishOnboarding can't be
                // called from here with an empty pick set.
                GsButton("Continue", { vm.finishOnboarding() }, primary = true, enabled = vm.picked.isNotEmpty())
            }
        }
    }
}
