package tv.belvavio.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** The remote's OK. */
val OK_KEYS = setOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)

/** Keys that open the player overlay. */
val OPEN_KEYS = OK_KEYS + Key.Menu

/**
 * Remote keys on the player: up/down change channels, left/right move the split sound,
 * play/pause toggles every panel, OK takes a pending freeze offer and the open keys show the overlay.
 */
internal class PlayerKeyHandler(
    private val screen: Screen.Player, private val split: Boolean, private val vm: AppViewModel, private val second: StreamSlot?, private val main: StreamSlot?, private val active: StreamSlot, private val lastInput: MutableLongState, private val overlay: MutableState<Boolean>, private val qualityMenu: MutableState<Boolean>, private val picker: MutableState<Boolean>, private val layout: MutableState<SplitLayout>, private val soundOnSecond: MutableState<Boolean>, private val slots: MutableState<List<StreamSlot>>,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        // Only key-down is handled; key-up and other events return false so they pass on
        // unconsumed.
        if (ev.type != KeyEventType.KeyDown) return false
        // Stamped on every key-down, including keys that are not handled below.
        lastInput.longValue = System.currentTimeMillis()
        val menuOpen = overlay.value || qualityMenu.value || picker.value   // any menu is showing
        return when {
            // Channel zapping needs a channel list, no open menu and a single panel; in split mode
            // up/down fall through.
            screen.channels != null && !menuOpen && !split && (ev.key == Key.DirectionUp || ev.key == Key.ChannelUp) -> {
                vm.switchChannel(+1)
                true
            }

            screen.channels != null && !menuOpen && !split && (ev.key == Key.DirectionDown || ev.key == Key.ChannelDown) -> {
                vm.switchChannel(-1)
                true
            }
              // arrows move split sound: side-by-side = left is main right is second; other layouts toggle
            split && !menuOpen && (ev.key == Key.DirectionLeft || ev.key == Key.DirectionRight) -> {
                // In SIDE layout the arrow picks the side, so right means second; in other layouts
                // either arrow flips the current choice.
                soundOnSecond.value = if (layout.value == SplitLayout.SIDE) ev.key == Key.DirectionRight else !soundOnSecond.value
                val focused = if (soundOnSecond.value) second else main
                // If the chosen slot is null, no notice is shown.
                focused?.notice = "Sound: ${focused?.game?.title.orEmpty()}"
                true
            }

            // Play/pause works even with a menu open; each panel flips on its own, so a paused
            // panel and a playing one swap states.
            ev.key == Key.MediaPlayPause -> {
                slots.value.forEach { if (it.player.isPlaying) it.player.pause() else it.player.play() }
                true
            }   // pause/play every panel

              // take the pending freeze offer
            !menuOpen && active.freezeOffer != null && ev.key in OK_KEYS -> {
                // Checked before the open keys, so a key in both lists takes the offer instead of
                // opening the overlay.
                active.takeFreezeOffer()
                true
            }

            // The overlay opens only while playing, or at any time in split mode.
            !menuOpen && (active.state is PState.Playing || split) && ev.key in OPEN_KEYS -> {
                overlay.value = true
                true
            }

            else -> false
        }
    }
}
