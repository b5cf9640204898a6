package tv.belvavio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.belvavio.app.R
import tv.belvavio.app.model.Sport

/** Pick your sports: a focusable multi-select grid. */
@Composable
fun OnboardingScreen(vm: AppViewModel, screen: Screen.Onboarding) {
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
        // Spanning maxLineSpan keeps the header on its own full-width line whether the grid has 2
        // or 4 columns.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Crop fills the fixed box, and the 0.06 vertical bias moves the visible window
                // slightly below centre.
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
                    GsButton("Select all", { vm.pickAll() }, icon = GsIcons.check)
                    GsButton("Unselect all", { vm.unpickAll() }, icon = GsIcons.close)
                }
            }
        }
        // Tiles are keyed by the sport name, the same ids passed as allFocusIds and to
        // updateGridFocus. Both lists follow Sport.entries order, so the key-break logic's
        // positions match the grid's layout.
        items(Sport.entries, key = { it.name }) { s ->
            val compact = LocalCompact.current
            // Only the Football tile is attached to the screen's "grid" requester; every other
            // tile uses FocusRequester.Default, so that requester can only ever move focus to
            // Football.
            val focusRequester = screen.focusRequester("grid")
            val on = s in vm.picked
            val e = LocalTv.current.entry(s)
            Row(
                Modifier.height(64.dp)
                    .focusRequester(if (s == Sport.Football) focusRequester else FocusRequester.Default)
                    .onFocusChanged { if (it.isFocused) screen.updateGridFocus("grid", s.name) }
                    .onPreviewKeyEvent {
                        // Grid has no built-in edge breakout; handle it here.
                        screen.checkGridKeyBreak(
                            event = it,
                            token = "grid",
                            focusedId = s.name,
                            allFocusIds = Sport.entries.map { it.name },
                            topBarId = BelvaVioChromeIds.TopBarButtonPrefix + "onboarding",
                            contentMenuId = null,
                            columns = if (compact) 2 else 4,
                            withBottomLift = false,
                        )
                    }
                    .focusable()
                    .selectable(selected = on, onClick = { vm.toggleSport(s) }, role = Role.Checkbox)
                    .background(
                        when { on -> GS.focus; true -> GS.panel2 },
                        RoundedCornerShape(14.dp),
                    )
                    .border(1.dp, if (on) GS.focus else GS.line, RoundedCornerShape(14.dp)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Padding is applied inside the fixed size, so the glyph gets what is left: 44dp
                // minus 8dp and 6dp leaves 30dp wide, or 24dp in compact mode.
                val mark = Modifier.size(if (compact) 38.dp else 44.dp).padding(start = 8.dp, end = 6.dp)
                if (on) Icon(
                    GsIcons.check, null, tint = GS.onFocus, modifier = mark,
                )
                else SquareCheckMark(mark)
                Text(
                    e.shortName, color = if (on) GS.onFocus else GS.textColor,
                    style = Type.button.copy(fontSize = if (compact) 14.sp else 16.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).padding(end = 12.dp),
                )
            }
        }
        // The footer also spans the full line so it always sits below the last row of tiles.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The text and the Continue button both depend on vm.picked being empty, so the
                // hint shows exactly while Continue is disabled.
                Text(
                    if (vm.picked.isEmpty()) "Pick at least one sport" else "${vm.picked.size} picked",
                    style = Type.body.copy(color = GS.muted), modifier = Modifier.weight(1f),
                )
                GsButton("Continue", { vm.finishOnboarding() }, primary = true, enabled = vm.picked.isNotEmpty())
            }
        }
    }
}
