/*
 * Compose screens for browsing full-game replays site by site and for opening one replay's videos.
 * ReplayListScreen starts a load for the current site and builds a fixed-column grid from the view
 * model's per-site maps: replays, replaysLoading, replaysError and replaysEnd. The grid holds a
 * header, a site switcher, an error or spinner slot, the tiles, and an optional button that loads
 * older entries. ReplayPageScreen loads videos into its Screen object when it enters composition
 * and releases them when it leaves. It then renders the header, status, error and one VideoRow per
 * video, with each row working out its resume label from the view model. Focus keys and list or
 * grid state are kept on the Screen objects, so they persist across recompositions.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.belvavio.app.data.Replays

/** Horizontal inset for the replay screens. */
@Composable
private fun replayPad(): Dp = if (LocalCompact.current) 16.dp else 28.dp

/**
 * Full-replay browser for one site, laid out in a fixed-column grid.
 */
@Composable
fun ReplayListScreen(vm: AppViewModel, screen: Screen.ReplayList) {
    val site = screen.site
    // Keyed on site, so the load runs again only when the site changes, not on every
    // recomposition.
    LaunchedEffect(site) { vm.loadReplays(site) }
    val pad = replayPad()
    val replays = vm.replays[site]
    // This is true only when the view model's in-flight site is this one, so a load for another
    // site does not show a spinner here.
    val loading = vm.replaysLoading == site

    // Once the site's list has loaded, drop a remembered focus on the site row
    // or back button so focus can land on the tiles.
    if (replays != null && replays.isNotEmpty() && screen.landed != site) {
        screen.landed = site
        val saved = screen.focusKey
        if (saved == null || saved == "back" || saved.startsWith("site-"))
            screen.focusKey = null
    }

    // 3 across on a full screen, 2 in compact mode.
    val cols = if (LocalCompact.current) 2 else 3
    // The state is keyed by site name, so each site keeps its own scroll position on the Screen
    // object.
    val gridState = screen.grid("grid-${site.name}")
    LazyVerticalGrid(
        columns = GridCells.Fixed(cols),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(
            start = pad, end = pad, top = 18.dp, bottom = 28.dp,
        ),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Header — back button, title and subtitle.
        item(key = "head", span = { GridItemSpan(maxLineSpan) }) {
            // maxLineSpan makes the header take a whole row, whether the grid has 2 or 3 columns.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                GsButton(
                    "Back", onClick = { vm.back() },
                    modifier = Modifier.focusMemory(screen, "back"),
                    icon = GsIcons.back,
                )
                Text("Replays", style = Type.h1, modifier = Modifier.weight(1f))
                Text("Full games, newest first", style = Type.small.copy(fontSize = 13.sp))
            }
        }

        // Site switcher.
        item(key = "sites", span = { GridItemSpan(maxLineSpan) }) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 2.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val sites = Replays.Site.entries
                // Items are keyed by enum name so each chip keeps its identity. orEmpty() hands
                // ReplaySiteItem an empty list before the first load finishes.
                items(sites.size, key = { sites[it].name }) {
                    with(ReplaySiteItem(sites, site, screen, replays.orEmpty(), vm)) { Item(it, sites[it]) }
                }
            }
        }

        // Error panel with a retry button.
        vm.replaysError[site]?.let { err ->
            item(span = { GridItemSpan(maxLineSpan) }) {
                // The error can appear above cached tiles, because the tiles below depend only on
                // replays being non-null. The retry button reloads the first page, since older is
                // not passed.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    EmptyBox(err)
                    GsButton(
                        "Try again", onClick = { vm.loadReplays(site) },
                        modifier = Modifier.focusMemory(screen, "retry"),
                        icon = GsIcons.refresh,
                    )
                }
            }
        }

        // First-load spinner (no cached list yet).
        if (replays == null && loading) {
            // Once a list is cached, a reload shows the existing tiles rather than this spinner.
            item(span = { GridItemSpan(maxLineSpan) }) { Spinner("Loading the ${site.title} replays…") }
        }

        if (replays != null) {
            // This waits until loading stops, so an empty list that is still loading shows neither
            // this box nor any tiles.
            if (replays.isEmpty() && !loading) {
                item(span = { GridItemSpan(maxLineSpan) }) { EmptyBox("No replays here yet.") }
            }

            // Tiles are keyed by url, and lazy-grid keys must be unique, so two replays with the
            // same url in one list would break the grid.
            items(replays.size, key = { replays[it].url }) {
                with(ReplayListGridItem(replays, vm, screen, replays)) { Item(it, replays[it]) }
            }

            // Incremental older pages end with a focusable "Show older ones".
            if (replays.isNotEmpty()
                && site.source != Replays.Source.F1
                && site.source != Replays.Source.MOTOGP
                && site !in vm.replaysEnd) {
                // While a load is running this slot shows a spinner instead of the button. With 20
                // cached tiles and an older load in flight, for example, the tiles stay put and
                // the spinner sits at the bottom. The slot is gone once the site is in replaysEnd
                // or its source is F1 or MOTOGP.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    if (loading) Spinner("Loading older ones…")
                    else GsButton(
                        "Show older ones", onClick = { vm.loadReplays(site, older = true) },
                        modifier = Modifier.focusMemory(screen, "more"),
                    )
                }
            }
        }
    }
}

/**
 * Shared loading row: a small blue ring next to muted text, with a default caption when none is
 * given.
 */
@Composable
internal fun Spinner(text: String = "Loading…") {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.padding(vertical = 10.dp),
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = GS.blue, strokeWidth = 3.dp,
        )
        Text(text, style = Type.body.copy(color = GS.muted))
    }
}

/** One 16:9 replay tile — image box, caption beneath. */
@Composable
internal fun ReplayCard(replay: Replays.Replay, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Every tile has the same shape: a 16:9 box over a caption of fixed height, so a row of cards
    // lines up.
    FocusCard(onClick, modifier, color = GS.card) {
        Column {
            // 16:9 image box; without art it shows the site title and short name.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .background(if (replay.image == null) GS.banner else GS.cardHi),
                contentAlignment = Alignment.Center,
            ) {
                // Box draws its children in order, so the name text lies under the image and stays
                // visible where the image leaves it uncovered.
                if (replay.image != null) {
                    Text(
                        replay.name,
                        modifier = Modifier.padding(8.dp),
                        style = Type.small.copy(textAlign = TextAlign.Center),
                    )
                    // The image is cropped to fill the box, with maxPx 320 passed as its size
                    // bound.
                    RemoteImage(replay.image, replay.name, Modifier.fillMaxSize(), ContentScale.Crop, maxPx = 320)
                } else {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(replay.site.title, style = Type.display.copy(
                            fontSize = 30.sp, color = GS.live))
                        // If there is no short name, the full name is used, cut to one line.
                        Text(replay.short ?: replay.name, style = Type.h2.copy(fontSize = 18.sp, color = GS.text),
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // The name always takes two lines so every caption has the same height.
            Column(
                verticalArrangement = Arrangement.Top,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            ) {
                Text(
                    replay.name,
                    style = Type.body.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                    maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // An empty detail becomes a single space, so the line keeps its height and
                // captions stay aligned.
                Text(
                    replay.detail.ifEmpty { " " }, style = Type.small,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Replay detail: a header, status or error, then one row per video.
 */
@Composable
fun ReplayPageScreen(vm: AppViewModel, screen: Screen.ReplayPage) {
    // This runs once when the page enters composition. The retry button below calls the same
    // loader directly.
    LaunchedEffect(Unit) { vm.loadReplayVideos(screen) }
    // When the page leaves composition, the view model is told to dispose this Screen's state.
    DisposableEffect(Unit) { onDispose { vm.disposeReplayPage(screen) } }

    val compact = LocalCompact.current
    val pad = replayPad()
    val replay = screen.replay
    // The videos are read from the Screen object. A null value means they are not loaded yet, and
    // it selects the spinner branch below.
    val videos = screen.videos

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = screen.list("main"),
        contentPadding = PaddingValues(start = pad, end = pad, top = 22.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Header — poster, site, name, detail and description.
        item(key = "head") {
            Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.CenterVertically) {
                // 260dp poster (140dp compact) at 16:9.
                if (replay.image != null) {
                    // The poster is shown only when there is an image, and the text column's
                    // weight(1f) then takes the remaining width.
                    Box(
                        modifier = Modifier.width(if (compact) 140.dp else 260.dp)
                            .aspectRatio(16f / 9f)
                            .clip(RoundedCornerShape(10.dp)).background(GS.cardHi),
                        contentAlignment = Alignment.TopStart,
                    ) { RemoteImage(replay.image, replay.name, Modifier.fillMaxSize(), ContentScale.Crop, maxPx = 480) }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(replay.site.title.uppercase(), style = Type.eyebrow.copy(color = GS.bannerText))
                    Text(replay.name, style = Type.h1.copy(fontSize = if (compact) 20.sp else 26.sp),
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (replay.detail.isNotEmpty()) {
                        Text(replay.detail, style = Type.body.copy(color = GS.soft))
                    }
                    // Optional description.
                    replay.about?.let {
                        Text(it, style = Type.small.copy(color = GS.soft, fontSize = 13.sp),
                            maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }

        // Status / error.
        screen.message?.let {
            item(key = "msg") {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.padding(top = 12.dp),
                ) {
                    // The small ring appears only while screen.busy is true; otherwise the message
                    // stands alone.
                    if (screen.busy) CircularProgressIndicator(modifier = Modifier.size(20.dp),
                        color = GS.blue, strokeWidth = 3.dp)
                    Text(it, style = Type.body.copy(color = GS.soft))
                }
            }
        }
        // An error takes precedence over the videos, even if some are already loaded. The retry
        // button passes initial = true to focusMemory, as the first video's play button does.
        if (screen.error != null) {
            item(key = "error") {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 14.dp)) {
                    EmptyBox(screen.error!!)
                    GsButton("Try again", onClick = { vm.loadReplayVideos(screen) },
                        modifier = Modifier.focusMemory(screen, "retry", initial = true), icon = GsIcons.refresh)
                }
            }
        } else if (videos == null) {
            // No error and no list yet means a load is still pending.
            item(key = "loading") { Spinner("Loading the videos…") }
        } else {
            // One row per video, keyed by index and name.
            itemsIndexed(videos, key = { i, v -> "$i:${v.name}" }) { i, v ->
                VideoRow(vm, screen, i, v)
            }
        }
    }
}

@Composable
internal fun VideoRow(vm: AppViewModel, screen: Screen.ReplayPage, index: Int, v: Replays.Video) {
    // Any server's resume point turns the button into "Resume …".
    val resume = v.servers.firstNotNullOfOrNull { server ->
        vm.replayResume(vm.replayKey(screen.replay, index, server))
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionHeader(v.name)
        LazyRow(
            contentPadding = PaddingValues(start = 2.dp, top = 4.dp, end = 2.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(key = "play") {
                // Only the first video's play button passes initial = true to focusMemory.
                GsButton(
                    text = when {
                        // The label is chosen from the pair. (2, 90000) gives "Resume part 3 from
                        // " plus clock(90000). (2, 0) gives "Resume from part 3". (0, 90000) gives
                        // "Resume from " plus clock(90000). (0, 0) also lands on that last branch
                        // and shows clock(0).
                        resume == null -> "Play"
                        resume.first > 0 && resume.second > 0L ->
                            "Resume part ${resume.first + 1} from ${clock(resume.second)}"
                        resume.first > 0 -> "Resume from part ${resume.first + 1}"
                        else -> "Resume from ${clock(resume.second)}"
                    },
                    onClick = { vm.playReplay(screen, index) },
                    modifier = Modifier.focusMemory(screen, "play-$index", initial = index == 0),
                    icon = GsIcons.play,
                    primary = true,
                )
            }
            // With a resume point, this chip plays from the top.
            resume?.let {
                // This chip exists only when there is a resume point. It calls playReplay with
                // fromStart = true, so the resume point is not used.
                item(key = "start") {
                    GsButton(
                        "Play from start",
                        onClick = { vm.playReplay(screen, index, fromStart = true) },
                        modifier = Modifier.focusMemory(screen, "start-$index"),
                    )
                }
            }
            // Only offer servers when there's something to choose.
            if (v.servers.size > 1) {
                // Server chips are keyed by server key, so those keys must be unique within a
                // video. VideoRowItemContent is invoked with the item scope and the chip index.
                items(v.servers.size, key = { v.servers[it].key }) { VideoRowItemContent(v.servers, v, screen, vm, index)(this, it) }
            }
        }
    }
}
