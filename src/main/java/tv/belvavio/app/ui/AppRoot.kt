/*
 * Builds the app's top-level UI from an AppViewModel. AppRoot shows the access screen until access
 * is Ok, then shows onboarding or a player full-screen and every other screen inside Chrome.
 * Chrome filters NAV by the view model's hidden keys and lays the items out as a bottom tab bar
 * when narrow or a left rail when wide, while ScreenContent picks the screen body. Nav taps call
 * model.root with a fresh screen from the item's factory. Update installing is also driven here:
 * one automatic prompt away from the players, a nav-style Update button while an update is ready,
 * and a permission overlay whose install resumes when the app returns to the foreground.
 */
package tv.belvavio.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect

/** Always shown regardless of hidden toggles. */
private val ALWAYS_SHOWN = setOf("home", "settings")

/**
 * Order matters: the wide rail pins the last visible item to the bottom as Settings, so settings
 * must stay the final entry, and ALWAYS_SHOWN keeps it visible. Each lambda builds a new Screen
 * instance whenever its button is pressed.
 */
private val NAV = listOf(
    NavItem("home", "Home", GsIcons.home) { Screen.Home() },
    NavItem("live", "Live Sport", GsIcons.live, "Live") { Screen.Live() },
    NavItem("fta", "Live TV", GsIcons.tv) { Screen.FreeToAir() },
    NavItem("movies", "Movies &\nTV Shows", GsIcons.film, "Movies") { Screen.Movies() },
    NavItem("sports", "Sports", GsIcons.grid) { Screen.Sports() },
    NavItem("favs", "Favourites", GsIcons.star) { Screen.Favourites() },
    NavItem("twitch", "Twitch", GsIcons.twitch) { Screen.Twitch() },
    NavItem("settings", "Settings", GsIcons.settings) { Screen.Settings() },
)

/**
 * Reads screen, access and update state from the view model on each recomposition, so any change
 * to those observed values redraws the matching branch.
 */
@Composable
fun AppRoot(vm: AppViewModel) {
    val screen = vm.screen
    val context = LocalContext.current

    // Enabled only with more than one stack entry, so at the root screen Back falls through to the
    // default handling instead of calling vm.back().
    BackHandler(enabled = vm.stack.size > 1) { vm.back() }

    // When an update is ready, prompt to install it once; never interrupt a stream.
    var prompted by rememberSaveable { mutableStateOf(false) }
    val upd = vm.update
    val onPlayer = screen is Screen.Player || screen is Screen.VodPlayer
    // Keyed on both values, the effect runs again when the update state changes or the player
    // closes. An update that becomes ready during playback therefore prompts as soon as the user
    // leaves the player. Because prompted is saved, recreation does not prompt a second time.
    LaunchedEffect(upd, onPlayer) {
        if (upd is UpdateState.Ready && !prompted && !onPlayer) {
            prompted = true
            vm.installUpdate(context)
        }
    }

    // Returning from the permission settings with installing now allowed
    // continues the update.
    LifecycleResumeEffect(Unit) {
        // Runs on every resume. Clearing the flag before installing stops a later resume from
        // starting the install again.
        if (vm.needsInstallPermission && vm.updater.canInstall()) {
            vm.needsInstallPermission = false
            vm.installUpdate(context)
        }
        // Nothing to undo on pause, but the effect block must return this result.
        onPauseOrDispose {}
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(GS.bg)) {
        // Narrower than 600dp uses the compact (phone) layout.
        val compact = maxWidth < 600.dp
        Compact(compact) {
            val access = vm.access
            // Any state other than Ok replaces the whole UI, including navigation.
            if (access != AccessState.Ok) {
                AccessScreen(vm, access)
                // The permission overlay also sits above the access screen.
                if (vm.needsInstallPermission) InstallPermissionDialog(vm)
                // Leaves the lambda so that no regular screen is composed under the access screen.
                return@Compact
            }
            // When screen changes by equality, key drops everything remembered below it, so the
            // new screen starts with fresh state instead of reusing the previous one's.
            key(screen) {
                when (screen) {
                    is Screen.Onboarding -> OnboardingScreen(vm, screen)
                    is Screen.Player -> PlayerScreen(vm, screen)
                    is Screen.VodPlayer -> VodPlayerScreen(vm, screen)
                    else -> Chrome(vm, screen, compact)
                }
            }
            // Permission overlay sits above every screen.
            if (vm.needsInstallPermission) InstallPermissionDialog(vm)
        }
    }
}

/** Overlay shown while the install permission is missing. Open settings leads
 *  to the permission screen; Later or Back dismisses it. */
@Composable
private fun InstallPermissionDialog(model: AppViewModel) {
    val context = LocalContext.current
    val focus = remember { FocusRequester() }
    // Runs after the first composition, when the requester is attached to the button. runCatching
    // absorbs the exception requestFocus throws if it is not attached yet.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Composed after AppRoot's handler, so this newer callback takes Back while the overlay is
    // shown. It only dismisses the overlay and does not pop the screen stack.
    BackHandler { model.needsInstallPermission = false }
    // A semi-transparent black scrim covers the screen underneath, with the card centred on it.
    Box(Modifier.fillMaxSize().background(Color(0xB3000000)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 520.dp)
                .background(GS.rail, RoundedCornerShape(14.dp))
                .border(1.dp, GS.border, RoundedCornerShape(14.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Allow BelvaVio to update itself", style = Type.h1.copy(fontSize = 20.sp))
            Text(
                "Fire OS needs a one-time permission before BelvaVio can install its own updates. " +
                    "Select Open settings, switch BelvaVio on, then press Back and the update installs.",
                style = Type.body.copy(color = GS.soft),
            )
            Text(
                "If that doesn't open: Settings > My Fire TV > Developer options > " +
                    "Install unknown apps > BelvaVio.",
                style = Type.small,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GsButton(
                    "Open settings",
                    {
                        // runCatching keeps the app from crashing if no activity can handle the
                        // intent. The flag stays set, so the overlay remains and the settings path
                        // in the text is still shown.
                        runCatching { context.startActivity(model.updater.permissionIntent()) }
                    },
                    modifier = Modifier.focusRequester(focus),
                    primary = true,
                )
                // Only clears the flag, so the resume check will not install later; the Update
                // button can still start it again.
                GsButton("Later", { model.needsInstallPermission = false })
            }
        }
    }
}

// ---- Chrome: navigation + content ----

@Composable
private fun Chrome(model: AppViewModel, screen: Screen, compact: Boolean) {
    val key = screen.navKey
    // Home and settings cannot be hidden. Every other item drops out when its key is in
    // model.hidden.
    val items = NAV.filter { it.key in ALWAYS_SHOWN || it.key !in model.hidden }
    if (compact) {
        // Compact: top bar, content, bottom tab bar.
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            Row(
                Modifier.fillMaxWidth().height(60.dp).padding(start = 16.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Wordmark(21)
                Spacer(Modifier.weight(1f))
                // Only while an update is ready.
                if (model.update is UpdateState.Ready) UpdateButton(model, compact = true)
            }
            // weight(1f) gives the content all the height left between the 60dp top bar and the
            // 64dp tab bar.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                ScreenContent(model, screen)
            }
            Row(Modifier.fillMaxWidth().height(64.dp).background(GS.rail).padding(horizontal = 4.dp)) {
                // Each tab gets an equal share of the width. For example, with eight visible items
                // each box takes one eighth.
                items.forEach { item ->
                    Box(
                        Modifier.weight(1f).fillMaxHeight(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The item whose key equals the screen's navKey is drawn as active, and a
                        // tap replaces the navigation root with a fresh screen.
                        NavButton(item, key == item.key, compact = true) { model.root(item.make()) }
                    }
                }
            }
        }
    } else Row(Modifier.fillMaxSize()) {
        Column(
            Modifier.width(80.dp).fillMaxHeight().background(GS.rail).padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            RailMark()
            Spacer(Modifier.height(4.dp))
            // The last item (Settings) pins to the bottom of the rail; everything
            // else flows from the top.
            val (flow, settings) = items.dropLast(1) to items.last()
            // dropLast(1) plus last() expects at least one item, which home and settings always
            // provide.
            flow.forEach { item ->
                NavButton(item, key == item.key, compact = false) { model.root(item.make()) }
            }
            // Takes up the free height, pushing the Update button and Settings down to the bottom
            // of the rail.
            Spacer(Modifier.weight(1f))
            // Only while an update is ready.
            if (model.update is UpdateState.Ready) UpdateButton(model, compact = false)
            // Highlighted by the literal "settings" key. That matches settings.key only while
            // settings is the last entry of NAV.
            NavButton(settings, key == "settings", compact = false) { model.root(settings.make()) }
        }
        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
            ScreenContent(model, screen)
        }
    }
}

/** Nav-style button that starts installing the ready update. */
@Composable
private fun UpdateButton(model: AppViewModel, compact: Boolean) {
    val context = LocalContext.current
    // Always drawn as active. The tap installs directly and does not navigate anywhere.
    NavButton(
        NavItem("update", "Update", GsIcons.refresh) { Screen.Settings() },
        active = true, compact = compact,
    ) { model.installUpdate(context) }
}

@Composable
private fun NavButton(item: NavItem, active: Boolean, compact: Boolean, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    // Focus comes from the shared interaction source, so D-pad focus also highlights the button.
    val focused by interaction.collectIsFocusedAsState()
    // Active and focused buttons share the blue tint and card colour. Only focus adds the 2dp
    // border, which lets the focused item stand out from the active one.
    val tint = if (active || focused) GS.blue else GS.muted
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        color = if (active || focused) GS.cardHi else Color.Transparent,
        border = if (focused) BorderStroke(2.dp, GS.blue) else null,
        interactionSource = interaction,
    ) {
        Column(
            Modifier.width(64.dp).padding(vertical = 5.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The content description is always the full label, even when the compact bar shows
            // the short text.
            Icon(item.icon, item.label, Modifier.size(22.dp), tint = tint)
            // The compact bar uses the short label.
            Text(
                if (compact) item.short else item.label,
                style = Type.small.copy(
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 12.sp,
                ),
                color = tint,
                maxLines = 2,
            )
        }
    }
}

@Composable
private fun ScreenContent(model: AppViewModel, screen: Screen) {
    // Chrome is reached only for screens other than Onboarding, Player and VodPlayer, because
    // AppRoot renders those three directly. Their empty branch is therefore never hit from Chrome.
    when (screen) {
        is Screen.Home -> HomeScreen(model, screen)
        is Screen.Live -> LiveScreen(model, screen)
        is Screen.Sports -> SportsScreen(model, screen)
        is Screen.SportPage -> SportScreen(model, screen)
        is Screen.GamePage -> GameScreen(model, screen)
        is Screen.Favourites -> FavouritesScreen(model, screen)
        is Screen.Settings -> SettingsScreen(model, screen)
        is Screen.FreeToAir -> FreeToAirScreen(model, screen)
        is Screen.Movies -> MoviesScreen(model, screen)
        is Screen.Title -> TitleScreen(model, screen)
        is Screen.MovieSearch -> MovieSearchScreen(model, screen)
        is Screen.Sources -> SourcesScreen(model, screen)
        is Screen.ReplayList -> ReplayListScreen(model, screen)
        is Screen.ReplayPage -> ReplayPageScreen(model, screen)
        is Screen.Twitch -> TwitchScreen(model, screen)
        is Screen.TwitchChannel -> TwitchChannelScreen(model, screen)
        is Screen.TwitchCategory -> TwitchCategoryScreen(model, screen)
        is Screen.TwitchSearch -> TwitchSearchScreen(model, screen)
        is Screen.Onboarding, is Screen.Player, is Screen.VodPlayer -> {} // handled in AppRoot
    }
}
