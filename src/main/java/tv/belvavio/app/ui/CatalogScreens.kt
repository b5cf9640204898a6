/*
 * Draws the movie and TV screens: a home list with a Continue Watching shelf and catalogue rows, a
 * title page with its seasons and episodes, a list of playable versions, a search grid, and the
 * cards they share. Each screen starts its loads with LaunchedEffect when it enters composition,
 * then reads the view model and its Screen object on every recomposition, so new data shows up as
 * state changes. Plain LazyListScope and LazyGridScope builder functions turn that state into
 * keyed list items, and the card composables get data plus a click callback. Scroll states are
 * fetched from the Screen object by name, and focus targets are tagged with string keys through
 * focusMemory.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import java.util.Locale
import tv.belvavio.app.data.DebridAccount
import tv.belvavio.app.data.WatchProgress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import java.time.Duration
import java.time.Instant
import tv.belvavio.app.data.Cinemeta
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Icon
import java.time.ZoneId
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.DisposableEffect
import tv.belvavio.app.data.Torrentio
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.ui.text.input.ImeAction
import java.net.URI
import androidx.compose.foundation.border

/**
 * Locale.ENGLISH keeps month abbreviations in English whatever the device language is, so a
 * release date always reads as day, short month name, four-digit year.
 */
private val airDate: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

// Poster width, narrower on compact screens.
@Composable
internal fun posterWidth(): Dp = if (LocalCompact.current) 108.dp else 124.dp

/**
 * Horizontal padding for the movie screens, 16dp on compact screens and 28dp otherwise.
 * MoviesHome, TitleScreen and SourcesScreen all use it.
 */
@Composable
internal fun moviesPad(): Dp = if (LocalCompact.current) 16.dp else 28.dp

/**
 * Movies home: a continue-watching shelf when something is in progress,
 * then the catalogue rows.
 */
@Composable
fun MoviesHome(vm: AppViewModel, screen: Screen.Movies, account: DebridAccount) {
    // Keyed on Unit, so the rows are requested once each time this screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { vm.loadMovieRows() }
    val pad = moviesPad()
    val rows = vm.movieRows
    val nextAired = vm.nextAired
    // The sorted list is cached and rebuilt only when watchingVersion or the nextAired map
    // changes. sortedBy is stable, so titles with a next episode move ahead as a group and keep
    // their relative order. Of [A, B, C] where only C has an entry, the result is [C, A, B].
    val watching = remember(vm.watchingVersion, nextAired) {
        // Titles with a known next air date come first; otherwise the original order is kept.
        vm.progress.watching().sortedBy { if (nextAired[it.title.id] != null) 0 else 1 }
    }
    // Re-check for new episodes whenever the set of titles on the shelf changes.
    val checkOn = watching.map { it.title.id }
    // Keying the effect on the list of ids means reordering or adding a title starts a new check.
    // The running check is cancelled when the key changes.
    LaunchedEffect(checkOn) { vm.checkNewEpisodes(watching) }
    // The title awaiting confirmation of its removal from the shelf.
    val removingState = remember { mutableStateOf<WatchProgress.Watching?>(null) }
    // The delegate reads and writes the same state object that is passed down to the cards as
    // removingState, so a card sets it and this screen shows the dialog.
    var removing by removingState
    // This holds no value of its own here. It is created once per screen and handed, unchanged, to
    // every Continue Watching card.
    val held = remember { mutableStateOf(false) }
    // The dialog stays shown for as long as removing is non-null. Both confirm and cancel set it
    // back to null to close it.
    removing?.let { gone ->
        ConfirmDialog(
            title = "Remove ${gone.title.name} from Continue watching?",
            body = "Where you were up to is kept. Playing it again puts it back.",
            confirmLabel = "Remove",
            onConfirm = {
                // Move focus to the neighbouring tile before the removed one disappears.
                val at = watching.indexOf(gone)
                val friend = watching.getOrNull(at + 1) ?: watching.getOrNull(at - 1)
                screen.focusKey = friend?.let { "cw:${it.title.id}" }
                vm.forgetWatching(gone.title.id)
                removing = null
            },
            onCancel = { removing = null }
        )
    }
    // The list's scroll state comes from screen.list("main"), not from a local remember.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = screen.list("main"),
        contentPadding = PaddingValues(start = pad, top = 18.dp, end = pad, bottom = 28.dp)
    ) {
        // The list items are built in a separate LazyListScope function. This composable only
        // gathers the state and passes it in.
        moviesHomeContent(account, watching, vm, screen, nextAired, removingState, held, rows)
    }
}

/** One Continue watching card. */
@Composable
private fun LazyItemScope.WatchingCard(
    entry: WatchProgress.Watching,
    nextAired: Map<String, Cinemeta.Episode?>,
    vm: AppViewModel,
    screen: Screen.Movies,
    watching: List<WatchProgress.Watching>,
    removing: MutableState<WatchProgress.Watching?>,
    held: MutableState<Boolean>,
) = MoviesHomeItemContent(watching, nextAired, vm, screen, watching, removing, held)(this, watching.indexOf(entry))

/**
 * Movies home list content: title bar, subscription expiry banner, continue watching carousel,
 * row loading error and the catalog rows.
 */
private fun LazyListScope.moviesHomeContent(
    account: DebridAccount,
    watching: List<WatchProgress.Watching>,
    model: AppViewModel,
    screen: Screen.Movies,
    nextAired: Map<String, Cinemeta.Episode?>,
    removing: MutableState<WatchProgress.Watching?>,
    held: MutableState<Boolean>,
    rows: Map<Cinemeta.Row, List<Cinemeta.Title>>
) {
    item("title") {
        Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Movies & TV Shows", Modifier.weight(1f), style = Type.h1)
            // Opens a fresh MovieSearch screen through the view model's navigation. The button is
            // tagged "search" for focus memory.
            GsButton("Search", { model.go(Screen.MovieSearch()) }, Modifier.focusMemory(screen, "search"), GsIcons.search)
        }
    }
    // Warn once the subscription has three days or less left.
    val daysLeft = account.daysLeft()
    if (daysLeft != null && daysLeft <= 3L) {
        item("expiry") {
            val name = model.service.name
            val expiration = account.expiration
            // A null expiration gives 0 hours, which reads as "less than 2 hours".
            // Duration.toHours truncates, so 47 hours 59 minutes counts as 47.
            val hours = if (expiration != null) Duration.between(Instant.now(), expiration).toHours() else 0L
            // From 36 hours up, the count is rounded to the nearest whole day: 60 hours gives
            // (60+12)/24 = 3 days, and 36 hours gives 48/24 = 2 days. From 2 to 35 hours the hours
            // are shown as they are. Below 2 hours the fixed phrase is used.
            val left = if (hours >= 36L) "${(hours + 12L) / 24L} days"
                else if (hours >= 2L) "$hours hours"
                else "less than 2 hours"
            Banner(
                "Your $name subscription ends in $left.",
                "Renew at ${model.service.signUpSite} to keep watching.",
                Modifier.padding(top = 10.dp)
            )
        }
    }
    if (watching.isNotEmpty()) {
        item("cw-h") { SectionHeader("Continue Watching") }
        // The header and the shelf are only added when something is being watched, so an empty
        // shelf leaves no gap.
        item("cw") {
            // Wrapping the row in key makes Compose drop and rebuild the whole LazyRow whenever
            // watchingVersion changes, instead of diffing it against the old one.
            key(model.watchingVersion) {
                LazyRow(
                    state = screen.list("cw"),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Title ids are the item keys, so a title can appear only once on the shelf.
                    // LazyRow rejects duplicate keys.
                    items(watching, key = { it.title.id }) { entry ->
                        WatchingCard(entry, nextAired, model, screen, watching, removing, held)
                    }
                }
            }
        }
    }
    // The error item is added after the shelf. The catalogue rows below it are still laid out, so
    // rows that did load stay visible.
    val error = model.movieRowsError
    if (error != null) {
        item("error") {
            Column(Modifier.padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                EmptyBox(error)
                GsButton("Try again", { model.loadMovieRows() }, Modifier.focusMemory(screen, "retry", true), GsIcons.refresh)
            }
        }
    }
    // This is the first row in ROWS order that already has titles. Rows that are still null or
    // came back empty are skipped, so the choice can move to a later row as loads finish.
    val firstRow = Cinemeta.ROWS.firstOrNull { !rows[it].isNullOrEmpty() }
    for (row in Cinemeta.ROWS) {
        val rowItems = rows[row]
        // Rows still loading (null) keep their place; only rows that came back empty are hidden.
        if (rowItems != null && rowItems.isEmpty()) continue
        // Both keys come from the row label, so labels in Cinemeta.ROWS must be distinct for the
        // keys to stay unique.
        item("h-" + row.label) { SectionHeader(row.label) }
        item("r-" + row.label) { MoviesHomeRowItem(row, firstRow, watching, rowItems, model, screen) }
    }
}

// Shows a spinner of poster-row height while the row's titles are still loading.
@Composable
private fun LazyItemScope.MoviesHomeRowItem(row: Cinemeta.Row, firstRow: Cinemeta.Row?, watching: List<WatchProgress.Watching>, movies: List<Cinemeta.Title>?, vm: AppViewModel, screen: Screen.Movies) {
  if (movies == null) {
    // The spinner box is as tall as a loaded row. A poster is 1.5 times its width, plus a fixed
    // 44dp, so it is 124 * 1.5 + 44 = 230dp normally and 108 * 1.5 + 44 = 206dp on compact
    // screens. This keeps the rows below from jumping when the titles arrive.
    Box(Modifier.height(posterWidth() * 1.5f + 44.dp), contentAlignment = Alignment.CenterStart) {
      CircularProgressIndicator(Modifier.padding(start = 8.dp).size(24.dp), color = GS.blue, strokeWidth = 3.dp)
    }
  } else {
    // focusFirst is true only for the first non-empty row, and only when the Continue Watching
    // shelf is empty.
    PosterRow(vm, screen, row.label, movies, focusFirst = row == firstRow && watching.isEmpty())
  }
}

/** Horizontal row of poster cards for one catalog row. */
@Composable
private fun PosterRow(vm: AppViewModel, screen: Screen, key: String, titles: List<Cinemeta.Title>, focusFirst: Boolean) {
  // The scroll state is looked up by the row's key, so each row keeps its own position inside the
  // Screen object.
  val state = screen.list(key)
  LazyRow(state = state, contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
    // Items are keyed by title id and built by index through PosterRowItemContent, which gets both
    // the list and the index.
    items(titles.size, key = { titles[it].id }) { PosterRowItemContent(titles, vm, screen, key, focusFirst, titles)(this, it) }
  }
}

@Composable
/** Portrait poster card. */
internal fun PosterCard(
    title: Cinemeta.Title,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    FocusCard(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(0.dp),
        color = GS.card) {
        Column {
            Box(
                modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).background(GS.cardHi),
                contentAlignment = Alignment.Center,
            ) {
                // In the Box, the title text is drawn first and the image second, on top of it.
                // The name shows through only where no poster is painted.
                Text(title.name, style = Type.small.copy(textAlign = TextAlign.Center), modifier = Modifier.padding(8.dp))
                RemoteImage(
                    url = title.poster,
                    contentDescription = title.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    maxPx = 200,
                )
            }
            Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
                Text(title.name, style = Type.body.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The null year and the non-series marker both drop out of the list. A series with
                // year "2019" gives "2019 · TV", a movie without a year gives an empty string.
                val meta = listOfNotNull(title.year, if (title.kind == Cinemeta.Kind.SERIES) "TV" else null)
                    .joinToString(" · ")
                // A single space stands in for empty metadata, so the line keeps its height and
                // cards in a row stay aligned.
                Text(if (meta.isEmpty()) " " else meta, style = Type.small, maxLines = 1)
            }
        }
    }
}

@Composable
/** "Continue watching" card, one per title. */
internal fun ContinueCard(
    w: WatchProgress.Watching,
    checked: Boolean,
    next: Cinemeta.Episode?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val title = w.title
    val spot = w.spot
    // The when branches are tried in order, so a known next episode outranks any watched or
    // progress state. A movie, which has no episode, shows the time left, or no line at all when
    // there is no spot.
    val info = when {
        w.episode == null ->
            if (spot != null) clock(spot.durationMs - spot.positionMs) + " left" else null
        // Compared with the last episode watched: moving from season 2 to S3 E1 reads "New season:
        // S3 E1", and a next episode in the same season reads "New: S2 E5".
        next != null ->
            if (next.season != w.episode.season) "New season: S${next.season} E${next.number}"
            else "New: S${next.season} E${next.number}"
        // "Up to date" needs both a watched spot and checked. A watched spot without checked falls
        // through to the "play next" text.
        spot != null && spot.watched && checked -> "Up to date"
        spot != null && spot.watched ->
            "S${w.episode.season} E${w.episode.number} done · play next"
        // Progress counts only after more than 60 000 ms, one minute. At 30 seconds in, the card
        // shows just the season and episode, for example "S1 E4".
        spot != null && spot.positionMs > 60_000 ->
            "S${w.episode.season} E${w.episode.number} · ${clock(spot.durationMs - spot.positionMs)} left"
        else -> "S${w.episode.season} E${w.episode.number}"
    }
    FocusCard(onClick = onClick, modifier = modifier, color = GS.card) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text("▶ ${title.name}", style = Type.body.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            if (info != null)
                // Red here depends only on next being present.
                Text(info, style = Type.small.copy(color = if (next != null) GS.live else GS.muted),
                    maxLines = 1, softWrap = false)
        }
    }
}

/**
 * Content of a continue-watching card: the poster (with the title as a
 * fallback underneath), a "NEW" badge when an episode is given, a progress
 * bar while the spot is not yet watched, and the title with a subtitle below.
 */
@Composable
private fun ContinueCardContent(
    title: Cinemeta.Title,
    episode: Cinemeta.Episode?,
    spot: WatchProgress.Spot?,
    sub: String?,
    highlighted: Boolean,
) {
    // The name text sits under the poster as in PosterCard, and the badge and progress bar are
    // drawn over the image, aligned inside the same Box.
    Column {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .background(GS.cardHi),
            contentAlignment = Alignment.Center,
        ) {
            Text(title.name, style = Type.small.copy(textAlign = TextAlign.Center), modifier = Modifier.padding(8.dp))
            RemoteImage(
                url = title.poster,
                contentDescription = title.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                200,
            )
            // Badge in the top-left corner when the card carries an episode.
            if (episode != null) {
                Text(
                    "NEW",
                    style = Type.small.copy(color = GS.onBlue, fontWeight = FontWeight.Bold, fontSize = 11.sp),
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .background(GS.blue, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
            // The bar shows only while the spot is unwatched. Its inner box fills spot.fraction of
            // the track's width, so 0.25 paints the first quarter in blue over the dark track.
            if (spot != null && !spot.watched) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(5.dp)
                        .background(Color(0x99000000)),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(spot.fraction)
                            .height(5.dp)
                            .background(GS.blue),
                    )
                }
            }
        }
        Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
            Text(title.name, style = Type.body.copy(fontWeight = FontWeight.SemiBold, fontSize = 13.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null subtitle becomes a single space so the card keeps a two-line caption. The
            // subtitle turns blue only when an episode is given.
            Text(
                sub ?: " ",
                style = Type.small.copy(color = if (episode != null) GS.blue else GS.muted),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun TitleScreen(vm: AppViewModel, screen: Screen.Title) {
    // Runs once per entry into composition. The Try again button below calls loadDetails again
    // directly.
    LaunchedEffect(Unit) { vm.loadDetails(screen) }
    val compact = LocalCompact.current
    val pad = moviesPad()
    val d = screen.details
    // The basic title the screen was opened with is used until details arrive, and is then
    // replaced by the fuller title from the details.
    val t = d?.title ?: screen.title
    val isSeries = t.kind == Cinemeta.Kind.SERIES

    Box(Modifier.fillMaxSize()) {
        // The backdrop is skipped on compact screens. Where shown, a 420dp gradient fades from
        // transparent into the page background GS.bg so the text below stays readable.
        if (!compact && t.background != null) {
            RemoteImage(t.background, null, Modifier.fillMaxWidth().height(420.dp).alpha(0.35f), ContentScale.Crop, 960)
            Box(
                Modifier.fillMaxWidth().height(420.dp).background(Brush.verticalGradient(listOf(Color.Transparent, GS.bg)))
            )
        }
        val listState = screen.list("main")
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = pad, top = 22.dp, end = pad, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            titleListContent(screen, d, isSeries, compact, t, vm)
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

private fun LazyListScope.titleListContent(
    s: Screen.Title,
    details: Cinemeta.Details?,
    isSeries: Boolean,
    compact: Boolean,
    meta: Cinemeta.Title,
    model: AppViewModel,
) {
        item(key = "head") {
            Row(Modifier, Arrangement.spacedBy(22.dp), Alignment.Top) {
                Box(Modifier.width(if (compact) 110.dp else 170.dp).aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(10.dp)).background(GS.cardHi)) {
                    RemoteImage(meta.poster, meta.name, Modifier.fillMaxSize(), ContentScale.Crop, maxPx = 200)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(meta.name, style = Type.h1.copy(fontSize = if (compact) 22.sp else 30.sp),
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Missing facts drop out of the list. Genres are cut to three and, when none
                    // remain, the empty string becomes null through takeIf, so no stray separator
                    // appears.
                    val facts = listOfNotNull(meta.year, if (isSeries) "TV show" else null,
                        meta.runtime, meta.rating?.let { "IMDb $it" }, meta.genres.take(3).joinToString(", ").takeIf { it.isNotEmpty() })
                    Text(facts.joinToString("  ·  "), style = Type.body.copy(color = GS.soft))
                    meta.description?.let {
                        Text(it, style = Type.body.copy(color = GS.soft, fontSize = 15.sp, lineHeight = 21.sp),
                            maxLines = if (compact) 5 else 4, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.widthIn(max = 760.dp))
                    }
                    if (!isSeries) {
                        // Only movies get play buttons here. Series play from their episode rows.
                        // A spot counts only when it is resumable, otherwise the single Play
                        // button is shown.
                        val spot = model.progress[meta.id]?.takeIf { it.resumable }
                        Row(Modifier.padding(top = 6.dp), Arrangement.spacedBy(10.dp), Alignment.Top) {
                            if (spot != null) {
                                GsButton("Resume from ${clock(spot.positionMs)}", { resumePlayback(model, meta, spot) },
                                    Modifier.focusMemory(s, "play", true), GsIcons.play, primary = true)
                                GsButton("Play from start", { model.watch(meta, null, 0L) },
                                    Modifier.focusMemory(s, "restart"))
                            } else {
                                GsButton("Play", { model.watch(meta, null, 0L) },
                                    Modifier.focusMemory(s, "play", true), GsIcons.play, primary = true)
                            }
                            // The version list opens at the saved position when a resumable spot
                            // exists, and at 0 otherwise.
                            GsButton("Versions", { openVersions(model, meta, spot) },
                                Modifier.focusMemory(s, "versions"))
                        }
                    }
                    s.notice?.let { Text(it, style = Type.small.copy(color = GS.bannerText, fontSize = 13.sp)) }
                }
            }
        }
        // An error replaces the loading, season and episode rows.
        val error = s.error
        // The error branch is checked first. Loading, seasons and episodes are shown only when
        // s.error is null.
        if (error != null) {
            item(key = "error") {
                Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    EmptyBox(error)
                    GsButton("Try again", { model.loadDetails(s) },
                        Modifier.focusMemory(s, "retry", isSeries), GsIcons.refresh)
                }
            }
        } else when {
            // For movies neither branch matches, so nothing is added after the header.
            details == null && isSeries -> item(key = "loading", content = CatalogScreensComposables.loadingSpinnerItem)
            details != null && isSeries -> {
                if (details.seasons.isEmpty()) {
                    item(key = "none") { EmptyBox("No episodes listed for this show yet.") }
                } else {
                    item(key = "seasons") {
                        LazyRow(Modifier.padding(top = 10.dp), s.list("seasons"),
                            PaddingValues(horizontal = 4.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Seasons are keyed by their own value, so each season number must
                            // appear once in details.seasons.
                            items(details.seasons.size, key = { details.seasons[it] }) { CatalogSeasonItem(details.seasons, s, it) }
                        }
                    }
                }
                // Only episodes of the currently selected s.season are listed. When no season
                // matches, the list is empty and just the header and season row remain.
                val eps = details.episodes.filter { it.season == s.season }
                // The key joins season and number, for example "2:5", so an episode repeated in
                // the data would clash as a duplicate key.
                items(eps.size, key = { "${eps[it].season}:${eps[it].number}" }) { EpisodeItemContent(eps, model, meta, s)(this, it) }
            }
        }
}

/** Plays a movie from its saved [spot]. */
private fun resumePlayback(model: AppViewModel, meta: Cinemeta.Title, spot: WatchProgress.Spot) =
    model.watch(meta, null, spot.positionMs)

/** Opens the version list for a movie without playing one by itself. */
private fun openVersions(model: AppViewModel, meta: Cinemeta.Title, spot: WatchProgress.Spot?) =
    model.go(Screen.Sources(meta, null, spot?.positionMs ?: 0L, autoPlay = false))

/** m:ss under the hour, h:mm:ss over it. */
fun clock(ms: Long): String {
    // Integer division drops the milliseconds, so 125 999 ms counts as 125 seconds.
    val s = ms / 1000
    // 3 725 000 ms is 3725 s and prints as "1:02:05". 125 000 ms prints as "2:05". The minutes are
    // not padded under the hour.
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** One episode as a full-width focus card; the whole card runs [onClick]. */
@Composable
internal fun EpisodeRow(
    episode: Cinemeta.Episode,
    spot: WatchProgress.Spot?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val compact = LocalCompact.current
    // Whether the episode is upcoming is worked out once here and passed to the private overload,
    // which dims the row and changes its date line.
    val upcoming = episode.upcoming()
    // FocusCard supplies the focus flag, which arrives in the private overload as highlighted.
    FocusCard(onClick = onClick, modifier = modifier.fillMaxWidth()) { focused ->
        EpisodeRow(episode, spot, upcoming, focused, compact)
    }
}

@Composable
private fun EpisodeRow(
    episode: Cinemeta.Episode,
    spot: WatchProgress.Spot?,
    upcoming: Boolean,
    highlighted: Boolean,
    compact: Boolean = false,
) {
    // The thumbnail is 112dp wide on compact screens and 160dp otherwise. aspectRatio(16f / 9f)
    // then sets its height.
    val width = if (compact) 112.dp else 160.dp
    // Upcoming episodes are drawn at 55% opacity across the whole row, thumbnail and text
    // together.
    Row(
        Modifier.padding(10.dp).alpha(if (upcoming) 0.55f else 1f),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.width(width).aspectRatio(16f / 9f).clip(RoundedCornerShape(6.dp)).background(GS.cardHi),
        ) {
            RemoteImage(episode.thumbnail, null, Modifier.fillMaxSize(), ContentScale.Crop, maxPx = 240)
            // Progress bar only once more than a minute has been watched.
            if (spot != null && spot.positionMs > 60_000) {
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp).background(Color(0x99000000))) {
                    Box(Modifier.fillMaxWidth(spot.fraction).height(4.dp).background(GS.blue))
                }
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${episode.number}. ${episode.name}",
                    style = Type.body.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if (spot?.watched == true) {
                    Icon(GsIcons.check, contentDescription = "Watched", modifier = Modifier.size(16.dp), tint = GS.blue)
                }
            }
            // released is converted to the device's time zone before formatting, so the day shown
            // is the local calendar day. A missing date gives null.
            val aired = episode.released?.atZone(ZoneId.systemDefault())?.format(airDate)
            // The time left is added only for a resumable spot, for example " · 12:30 left".
            // Otherwise the suffix is empty.
            val suffix = spot?.takeIf { it.resumable }
                ?.let { " · ${clock(it.durationMs - it.positionMs)} left" } ?: ""
            // An upcoming episode without a date reads "Airs soon". An aired episode without a
            // date shows only the suffix, which can be empty.
            Text(
                if (upcoming) "Airs ${aired ?: "soon"}" else "${aired ?: ""}$suffix",
                style = Type.small.copy(color = if (upcoming) GS.blue else GS.muted),
            )
            episode.overview?.let {
                Text(it, style = Type.small.copy(color = GS.soft, fontSize = 13.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
fun SourcesScreen(vm: AppViewModel, screen: Screen.Sources) {
    // The version lookup starts once when the screen enters composition.
    LaunchedEffect(Unit) { vm.findVersions(screen) }
    // DisposableEffect needs a disposal result, and SourcesLeaveEffect supplies it. Its disposal
    // runs when this screen leaves composition.
    DisposableEffect(Unit) { SourcesLeaveEffect(vm, screen) }
    val pad = moviesPad()
    val title = screen.title
    val episode = screen.episode
    // Until versions arrive, or if they stay null, the empty list means no heading and no rows are
    // added.
    val versions = screen.versions ?: emptyList()
    val list = screen.list("main")
    LazyColumn(
        Modifier.fillMaxSize(), state = list,
        contentPadding = PaddingValues(pad, 18.dp, pad, 28.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The LazyColumn scope is passed as an ordinary argument, so the helper calls item and
        // items on it explicitly.
        sourcesScreenItems(screen, versions, title, episode, vm, this)
    }
}

/**
 * The sources screen body: a heading for the title, an optional status message,
 * a list heading and one row per version, keyed by its hash.
 */
private fun sourcesScreenItems(
    sources: Screen.Sources, list: List<Torrentio.Version>,
    title: Cinemeta.Title, episode: Cinemeta.Episode?,
    model: AppViewModel, lazyColumn: LazyListScope,
) {
    lazyColumn.item(key = "head") {
        Column(
            modifier = Modifier.padding(bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(title.name, overflow = TextOverflow.Ellipsis, maxLines = 1, style = Type.h1)
            if (episode != null) {
                Text(
                    "Season " + episode.season + ", episode " + episode.number + " \u00b7 " + episode.name,
                    style = Type.body.copy(color = GS.soft),
                )
            }
            // The resume line appears only for a positive start position. A start of 0 plays from
            // the beginning and shows nothing.
            if (sources.startMs > 0L) {
                Text(
                    "Carries on from " + clock(sources.startMs),
                    style = Type.small.copy(fontSize = 13.sp),
                )
            }
        }
    }
    // The status row exists only while sources.message is set. The spinner inside it also depends
    // on busy, so a message can show without it.
    sources.message?.let { message ->
        lazyColumn.item(key = "msg") {
            Row(
                modifier = Modifier.padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (sources.busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = GS.blue,
                        strokeWidth = 3.dp,
                    )
                }
                Text(message, style = Type.body.copy(color = GS.soft))
            }
        }
    }
    // The heading is a shared item lambda from CatalogScreensComposables and is added only when at
    // least one version exists.
    if (list.isNotEmpty()) lazyColumn.item(key = "h", content = CatalogScreensComposables.versionsHeaderItem)
    // Rows are keyed by hash, so two versions with the same hash would clash.
    lazyColumn.items(list.size, key = { list[it].hash }) { VersionItemContent(list, sources, model, list)(this, it) }
}

/** One source in the list — a card you can click to choose it. */
@Composable
internal fun VersionRow(
    version: Torrentio.Version,
    status: VersionStatus?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The public overload owns the click and focus handling and passes the focused flag to the
    // private drawing overload.
    FocusCard(onClick, modifier.fillMaxWidth()) { focused ->
        VersionRow(version, status, focused)
    }
}

// Grid content of the movie search screen: query field, then recent searches, an error, an empty notice or the results.
internal fun LazyGridScope.movieSearchItems(
    search: Screen.MovieSearch,
    results: List<Cinemeta.Title>?,
    model: AppViewModel,
) {
    item(span = { GridItemSpan(maxLineSpan) }) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Search movies & TV shows", style = Type.h1)
            // Each keystroke writes straight into search.query. The third argument to focusMemory
            // is true when there is no search history or the query already has text.
            OutlinedTextField(
                value = search.query,
                onValueChange = { search.query = it },
                modifier = Modifier.fillMaxWidth().focusMemory(
                    search,
                    "query",
                    model.movieSearches.isEmpty() || search.query.isNotBlank(),
                ),
                textStyle = Type.body.copy(fontSize = 16.sp),
                placeholder = { Text("Movie or show title") },
                leadingIcon = { Icon(GsIcons.search, contentDescription = null) },
                trailingIcon = if (search.searching) {
                    { CircularProgressIndicator(modifier = Modifier.size(20.dp), color = GS.blue, strokeWidth = 2.dp) }
                } else {
                    // No trailing icon is shown when idle. While searching, a small spinner
                    // appears at the end of the field.
                    null
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = closeKeyboardActions(),
                singleLine = true,
                colors = searchFieldColors(),
            )
            Spacer(Modifier.height(2.dp))
        }
    }
    // The check uses the trimmed length, so " a " counts as one letter. Under two letters, the
    // grid shows recent searches, or a hint when there are none, instead of results.
    if (search.query.trim().length < 2) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            val history = model.movieSearches
            if (history.isEmpty()) {
                EmptyBox("Type at least two letters.")
            } else {
                Column {
                    SectionHeader("Recent searches")
                    LazyRow(contentPadding = PaddingValues(horizontal = 2.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // History entries are their own keys, so the same query can be listed only
                        // once.
                        items(history.size, key = { history[it] }) { MovieSearchItemContent(history, search, history)(this, it) }
                        // The Clear button sits as the last item of the same horizontal row as the
                        // history chips.
                        item(key = "clear") { GsButton("Clear", { model.clearMovieSearches() }, Modifier.focusMemory(search, "clear"), GsIcons.close) }
                    }
                }
            }
        }
    } else if (search.error != null && !search.searching) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                EmptyBox(search.error!!)
                // Retry does not call the view model. It only raises search.attempt by one.
                GsButton(
                    "Try again",
                    { search.attempt = search.attempt + 1 },
                    Modifier.focusMemory(search, "retry", true),
                    GsIcons.refresh,
                )
            }
        }
    } else if (results != null && results.isEmpty() && !search.searching) {
        // The empty notice waits for searching to finish. While a search runs, an empty result
        // list falls to the next branch and adds no items.
        item(span = { GridItemSpan(maxLineSpan) }) {
            EmptyBox("No matches found.")
        }
    } else if (results != null) {
        // The key prefixes the kind's api string to the id, so a movie and a series with the same
        // id do not collide.
        items(results.size, key = { index -> results[index].kind.api + results[index].id }) { index ->
            val title = results[index]
            // The first result asks for focus only when search.fromRecent is set, which is not the
            // case while the user is typing.
            PosterCard(
                title,
                onClick = { model.openTitle(title) },
                modifier = Modifier.focusMemory(search, title.kind.api + title.id, search.fromRecent && index == 0),
            )
        }
    }
}

/** A search field's colours: the card's fill, blue when focused. */
@Composable
fun searchFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = GS.card,
    unfocusedContainerColor = GS.card,
    cursorColor = GS.blue,
    focusedBorderColor = GS.blue,
    unfocusedBorderColor = GS.border,
)

// Rounded, bordered notice box with a bold title line and a smaller subtitle line.
@Composable
fun Banner(title: String, sub: String, modifier: Modifier = Modifier) {
    // Background and border are applied before padding, so both cover the full banner and the
    // padding insets only the text.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(GS.banner, RoundedCornerShape(10.dp))
            .border(1.dp, GS.bannerBorder, RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(title, style = Type.body.copy(fontWeight = FontWeight.SemiBold))
        Text(sub, style = Type.small.copy(color = GS.bannerText, fontSize = 13.sp))
    }
}
