package tv.belvavio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.belvavio.app.data.Twitch

/** Width of a stream or channel card, narrower on compact screens. */
@Composable
internal fun streamCardWidth(): Dp = if (LocalCompact.current) 220.dp else 260.dp

@Composable
private fun twitchPad(): Dp = if (LocalCompact.current) 16.dp else 28.dp

/** The grid of stream and channel cards under a Twitch header. */
@Composable
private fun StreamGrid(screen: Screen, content: LazyGridScope.() -> Unit) {
    val pad = twitchPad()
    LazyVerticalGrid(
        GridCells.Adaptive(streamCardWidth()), Modifier.fillMaxSize(), screen.grid("grid"),
        PaddingValues(pad, 18.dp, pad, 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** Back button and page title shared by the Twitch pages below the home one. */
@Composable
private fun TwitchHeader(vm: AppViewModel, screen: Screen, title: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        GsButton("Back", { vm.back() }, Modifier.focusMemory(screen, "back"), icon = GsIcons.back)
        Text(title, style = Type.h1, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A live stream: preview, title, streamer, category and viewers. */
@Composable
fun StreamCard(stream: Twitch.Stream, onClick: () -> Unit, modifier: Modifier = Modifier) {
    FocusCard(onClick = onClick, modifier = modifier) {
        Column {
            RemoteImage(stream.preview, null, Modifier.fillMaxWidth().aspectRatio(16f / 9f), ContentScale.Crop, maxPx = 440)
            Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
                Text(stream.title, style = Type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(stream.name, style = Type.team.copy(fontSize = 15.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(listOfNotNull(stream.category, "${stream.viewers} watching").joinToString(" · "), style = Type.small, maxLines = 1)
            }
        }
    }
}

/** A channel: avatar, name, and what it is streaming while live. */
@Composable
fun ChannelCard(channel: Twitch.Channel, onClick: () -> Unit, modifier: Modifier = Modifier) {
    FocusCard(onClick = onClick, modifier = modifier) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            RemoteImage(channel.avatar, null, Modifier.size(48.dp).clip(RoundedCornerShape(24.dp)))
            Column(Modifier.padding(start = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (channel.live != null) LiveBadge()
                    Text(channel.name, style = Type.team.copy(fontSize = 16.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Text(channel.live?.let { it.category ?: it.title } ?: "Offline", style = Type.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** A category: box art over its name. */
@Composable
fun CategoryCard(category: Twitch.Category, onClick: () -> Unit, modifier: Modifier = Modifier) {
    FocusCard(onClick = onClick, modifier = modifier) {
        Column {
            RemoteImage(category.boxArt, null, Modifier.fillMaxWidth().aspectRatio(3f / 4f), ContentScale.Crop, maxPx = 192)
            Text(category.title, style = Type.small.copy(color = GS.text), maxLines = 2, modifier = Modifier.padding(6.dp))
        }
    }
}

/**
 * Twitch home: your channels (live first), the most watched live streams and the categories.
 * Menu or a held OK on one of your channels asks to remove it.
 */
@Composable
fun TwitchScreen(vm: AppViewModel, screen: Screen.Twitch) {
    var mine by remember { mutableStateOf<List<Twitch.Channel>?>(null) }
    var live by remember { mutableStateOf<List<Twitch.Stream>?>(null) }
    var categories by remember { mutableStateOf<List<Twitch.Category>?>(null) }
    val removing = remember { mutableStateOf<Twitch.Channel?>(null) }
    val held = remember { mutableStateOf(false) }
    LaunchedEffect(vm.twitchLogins) {
        mine = runCatching { Twitch.channels(vm.twitchLogins).sortedWith(TwitchChannelComparator(vm)) }.getOrNull()
    }
    LaunchedEffect(Unit) {
        live = runCatching { Twitch.live() }.getOrNull()
        categories = runCatching { Twitch.categories() }.getOrNull()
    }
    val pad = twitchPad()
    LazyColumn(Modifier.fillMaxSize(), screen.list("main"), PaddingValues(pad, 18.dp, pad, 28.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Twitch", style = Type.h1, modifier = Modifier.weight(1f))
                GsButton("Search", { vm.go(Screen.TwitchSearch()) }, Modifier.focusMemory(screen, "search"), icon = GsIcons.search)
            }
        }
        val m = mine
        if (!m.isNullOrEmpty()) {
            item { SectionHeader("Your channels") }
            item {
                LazyRow(state = screen.list("mine"), horizontalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(vertical = 6.dp)) {
                    items(m.size, TwitchScreenListKey({ (it as Twitch.Channel).login }, m), TwitchScreenListContentType(TwitchScreenListNullKey, m)) { i ->
                        with(TwitchScreenChannelItem(m, vm, screen, m, removing, held)) { invoke(i) }
                    }
                }
            }
        }
        val l = live
        if (!l.isNullOrEmpty()) {
            item(content = TwitchScreensComposables.liveNowHeaderItem)
            item {
                LazyRow(state = screen.list("live"), horizontalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(vertical = 6.dp)) {
                    items(l.size, TwitchScreenOtherKey({ (it as Twitch.Stream).login }, l), TwitchScreenOtherContentType(TwitchScreenOtherNullKey, l)) { TwitchStreamItem(l, vm, screen, l, m)(this, it) }
                }
            }
        }
        val c = categories
        if (!c.isNullOrEmpty()) {
            item(content = TwitchScreensComposables.categoriesHeaderItem)
            item {
                LazyRow(state = screen.list("cats"), horizontalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(vertical = 6.dp)) {
                    items(c.size, { c[it].name }, TwitchCategoryContentTypeAt(TwitchCategoryNoKey, c)) { TwitchCategoryItem(c, vm, screen)(this, it) }
                }
            }
        }
    }
    removing.value?.let { ch ->
        ConfirmDialog(
            "Remove ${ch.name} from your channels?", "", "Remove",
            { vm.toggleTwitchChannel(ch.login); removing.value = null },
            { removing.value = null },
        )
    }
}

/** One channel: watch it while live, add it to or remove it from your channels. */
@Composable
fun TwitchChannelScreen(vm: AppViewModel, screen: Screen.TwitchChannel) {
    val live = screen.live
    val followed = screen.login in vm.twitchLogins
    val pad = twitchPad()
    Column(Modifier.fillMaxSize().padding(pad, 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TwitchHeader(vm, screen, screen.name)
        if (live != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                LiveBadge()
                Text(listOfNotNull(live.category, "${live.viewers} watching").joinToString(" · "), style = Type.small)
            }
            Text(live.title, style = Type.body.copy(color = GS.soft), maxLines = 2, overflow = TextOverflow.Ellipsis)
        } else Text("Offline", style = Type.body.copy(color = GS.muted))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (live != null) {
                GsButton("Watch", { vm.watchTwitch(screen.login, screen.name, live.category) },
                    Modifier.focusMemory(screen, "watch", true), icon = GsIcons.play, primary = true)
            }
            GsButton(if (followed) "Remove from your channels" else "Add to your channels",
                { vm.toggleTwitchChannel(screen.login) },
                Modifier.focusMemory(screen, "follow", live == null),
                icon = if (followed) GsIcons.starFilled else GsIcons.star, active = followed)
        }
    }
}

/** A category's live streams, or the empty text. */
@Composable
fun TwitchCategoryScreen(vm: AppViewModel, screen: Screen.TwitchCategory) {
    LaunchedEffect(Unit) { if (screen.streams == null) loadTwitchCategory(screen) }
    val streams = screen.streams
    StreamGrid(screen) {
        item(span = { GridItemSpan(maxLineSpan) }) { TwitchHeader(vm, screen, screen.category.title) }
        val error = screen.error
        when {
            streams == null && error != null -> item(span = { GridItemSpan(maxLineSpan) }) { EmptyBox(error) }
            streams == null -> item(span = { GridItemSpan(maxLineSpan) }, content = TwitchScreensComposables.spinnerItem)
            streams.isEmpty() -> item(span = { GridItemSpan(maxLineSpan) }, content = TwitchScreensComposables.nobodyStreamingItem)
            else -> items(streams.size, TwitchCategoryGridKey({ (it as Twitch.Stream).login }, streams), null,
                TwitchCategoryGridContentType(TwitchCategoryGridNullKey, streams)) { i ->
                with(TwitchCategoryGridItem(streams, vm, screen, streams)) { invoke(i) }
            }
        }
    }
}

/** Channel search: at least two letters, then the matching channels or the empty text. */
@Composable
fun TwitchSearchScreen(vm: AppViewModel, screen: Screen.TwitchSearch) {
    val query = screen.query.trim()
    LaunchedEffect(query) {
        if (query.length < 2) return@LaunchedEffect
        screen.searching = true
        try {
            screen.results = runCatching { Twitch.search(query) }.getOrDefault(emptyList())
        } finally {
            screen.searching = false
        }
    }
    val results = screen.results
    StreamGrid(screen) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                TwitchHeader(vm, screen, "Search Twitch")
                OutlinedTextField(
                    value = screen.query,
                    onValueChange = { screen.query = it },
                    modifier = Modifier.fillMaxWidth().focusMemory(screen, "query", true),
                    textStyle = Type.body.copy(fontSize = 16.sp),
                    placeholder = TwitchScreensComposables.channelNameLabel,
                    leadingIcon = TwitchScreensComposables.searchIcon,
                    trailingIcon = if (screen.searching) TwitchScreensComposables.smallSpinner else null,
                    singleLine = true,
                    keyboardActions = closeKeyboardActions(),
                    colors = searchFieldColors(),
                )
            }
        }
        when {
            query.length < 2 -> item(span = { GridItemSpan(maxLineSpan) }, content = TwitchScreensComposables.typeAtLeastTwoItem)
            results == null -> {}
            results.isEmpty() -> item(span = { GridItemSpan(maxLineSpan) }, content = TwitchScreensComposables.noChannelsItem)
            else -> items(results.size, { results[it].login }, null,
                TwitchSearchContentTypeAt(TwitchSearchNoKey, results)) { TwitchSearchChannelItem(results, vm, screen)(this, it) }
        }
    }
}
