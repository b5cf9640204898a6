package tv.belvavio.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

/**
 * The live player: one stream, or two sharing the screen, with an overlay for the quality and a
 * second stream.
 */
@Composable
fun PlayerScreen(vm: AppViewModel, screen: Screen.Player) {
    val context = LocalContext.current
    val slots = remember { mutableStateOf(listOf(StreamSlot(context, screen.game, screen.links, screen.startIndex))) }
    val overlay = remember { mutableStateOf(false) }
    val qualityMenu = remember { mutableStateOf(false) }
    val picker = remember { mutableStateOf(false) }
    val layout = remember { mutableStateOf(SplitLayout.SIDE) }
    val soundOnSecond = remember { mutableStateOf(false) }
    val lastInput = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val main = slots.value.first()
    val second = slots.value.getOrNull(1)
    val split = second != null
    val active = if (soundOnSecond.value && second != null) second else main
    val menuOpen = overlay.value || qualityMenu.value || picker.value

    slots.value.forEach { key(it) { RunSlot(it) } }
    // Only the panel with the sound is heard.
    SideEffect { slots.value.forEach { it.player.volume = if (it === active) 1f else 0f } }
    BackHandler(enabled = menuOpen) { overlay.value = false; qualityMenu.value = false; picker.value = false }
    // The overlay hides after eight seconds without a key.
    LaunchedEffect(menuOpen) {
        while (menuOpen) {
            delay(1_000)
            if (System.currentTimeMillis() - lastInput.longValue > 8_000) { overlay.value = false; qualityMenu.value = false; picker.value = false }
        }
    }
    val focus = remember { FocusRequester() }
    LaunchedEffect(menuOpen) { if (!menuOpen) runCatching { focus.requestFocus() } }

    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(focus)
            .onPreviewKeyEvent(PlayerKeyHandler(screen, split, vm, second, main, active, lastInput, overlay, qualityMenu, picker, layout, soundOnSecond, slots))
            .focusable()
    ) {
        when {
            second == null -> SlotView(main, Modifier.fillMaxSize())
            layout.value == SplitLayout.SIDE -> Row(Modifier.fillMaxSize()) {
                SlotView(main, Modifier.weight(1f).fillMaxHeight())
                SlotView(second, Modifier.weight(1f).fillMaxHeight())
            }
            else -> {
                SlotView(main, Modifier.fillMaxSize())
                SlotView(second, Modifier.align(Alignment.BottomEnd).padding(28.dp).fillMaxWidth(0.32f).aspectRatio(16 / 9f))
            }
        }
        val menu = Modifier.align(Alignment.BottomStart).padding(28.dp).widthIn(max = 520.dp)
            .background(GS.rail, RoundedCornerShape(12.dp)).padding(16.dp)
        when {
            qualityMenu.value -> QualityMenu(active, qualityMenu, menu)
            picker.value -> StreamPicker(vm, context, main, slots, picker, menu)
            overlay.value -> Column(menu, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(active.game.title, style = Type.h2)
                val first = remember { FocusRequester() }
                LaunchedEffect(Unit) { delay(50); runCatching { first.requestFocus() } }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    GsButton("Quality", { overlay.value = false; qualityMenu.value = true }, Modifier.focusRequester(first))
                    if (second == null) GsButton("Watch a second stream", { overlay.value = false; picker.value = true })
                    else {
                        SplitLayout.entries.forEach { l -> GsButton(l.title, { layout.value = l }, active = layout.value == l) }
                        GsButton("Close second stream", { overlay.value = false; soundOnSecond.value = false; slots.value = listOf(main) })
                    }
                }
            }
        }
    }
}

/** One panel: the video, and what the slot is doing when it isn't simply playing. */
@Composable
private fun SlotView(slot: StreamSlot, modifier: Modifier) {
    Box(modifier.background(Color.Black)) {
        VideoSurface(slot.player, PlayerView.SHOW_BUFFERING_WHEN_PLAYING, Modifier.fillMaxSize())
        val box = Modifier.align(Alignment.Center).widthIn(max = 560.dp).background(Color(0xCC061024), RoundedCornerShape(12.dp)).padding(20.dp)
        when (val s = slot.state) {
            PState.FindingLinks -> Waiting("Finding links for ${slot.game.title}…", box)
            is PState.Trying -> Waiting("Trying ${slot.links?.getOrNull(s.index)?.name.orEmpty()} (${s.index + 1} of ${slot.links?.size ?: 0})…", box)
            is PState.Failed -> Column(box, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Couldn't play ${slot.game.title}", style = Type.h2)
                Text(s.message, style = Type.body.copy(color = GS.soft))
                val retry = remember { FocusRequester() }
                LaunchedEffect(Unit) { delay(100); runCatching { retry.requestFocus() } }
                GsButton("Try again", { slot.findRound++ }, Modifier.focusRequester(retry), primary = true)
            }
            is PState.Playing -> Unit
        }
        slot.notice?.let { Text(it, Modifier.align(Alignment.TopEnd).padding(20.dp).background(Color(0xCC061024), RoundedCornerShape(8.dp)).padding(horizontal = 14.dp, vertical = 8.dp), style = Type.body) }
        slot.freezeOffer?.let { Text(it, Modifier.align(Alignment.BottomCenter).padding(28.dp).background(GS.rail, RoundedCornerShape(8.dp)).padding(horizontal = 16.dp, vertical = 10.dp), style = Type.body) }
    }
}

@Composable
private fun Waiting(text: String, modifier: Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(26.dp), color = GS.blue, strokeWidth = 3.dp)
        Text(text, style = Type.body)
    }
}

/** Auto, then the stream's video renditions from the highest. */
@Composable
private fun QualityMenu(slot: StreamSlot, open: MutableState<Boolean>, modifier: Modifier) {
    val p = slot.player
    val options = p.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }.flatMap { g ->
        (0 until g.length).filter { g.isTrackSupported(it) }.map { QualityOption(qualityLabel(g.getTrackFormat(it)), g.getTrackFormat(it).height, g, it) }
    }.sortedByDescending { it.height }
    val auto = p.trackSelectionParameters.overrides.isEmpty()
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { delay(50); runCatching { focus.requestFocus() } }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Quality", style = Type.h2)
        QualityItem("Auto", auto, Modifier.focusRequester(focus)) {
            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).build()
            open.value = false
        }
        options.forEach { o ->
            QualityItem(o.label, !auto && o.group.isTrackSelected(o.track), Modifier) {
                p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                    .setOverrideForType(TrackSelectionOverride(o.group.mediaTrackGroup, o.track)).build()
                open.value = false
            }
        }
    }
}

/** The second-stream picker: live games, then the Live TV channels. */
@Composable
private fun StreamPicker(vm: AppViewModel, context: Context, main: StreamSlot, slots: MutableState<List<StreamSlot>>, open: MutableState<Boolean>, modifier: Modifier) {
    LaunchedEffect(Unit) { if (vm.ftaChannels == null) vm.loadFta() }
    val live = vm.liveGames().filter { it.id != main.game.id }
    val channels = vm.ftaChannels.orEmpty()
    val focus = remember { FocusRequester() }
    LaunchedEffect(live.isEmpty(), channels.isEmpty()) { delay(50); runCatching { focus.requestFocus() } }
    val add = { s: StreamSlot -> slots.value = listOf(main, s); open.value = false }
    val gameItem = GameItemContent(live, live, focus) { add(StreamSlot(context, it, null, 0)) }
    val channelItem = ChannelItemContent(channels, live, channels, focus, { (g, l) -> add(StreamSlot(context, g, listOfNotNull(l), 0)) }, vm)
    Column(modifier) {
        Text("Watch a second stream", style = Type.h2)
        LazyColumn(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (live.isNotEmpty()) {
                item(content = PlayerScreenComposables.liveNowBadge)
                items(live.size) { gameItem(this, it) }
            }
            if (channels.isNotEmpty()) {
                item(content = PlayerScreenComposables.liveTvBadge)
                items(channels.size) { channelItem(this, it) }
            }
        }
    }
}

/** One choice in a player menu. */
@Composable
fun QualityItem(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    GsButton(text, onClick, modifier.fillMaxWidth(), active = selected)
}
