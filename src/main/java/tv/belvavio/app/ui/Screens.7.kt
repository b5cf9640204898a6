package tv.belvavio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import tv.belvavio.app.model.Sport

@Composable
/** Settings: open the onboarding editor for everything, or refresh on demand. */
internal fun SettingsScreen(vm: AppViewModel, screen: Screen.Settings) {
    val padding = pagePadding()
    val listState = screen.list("main")
    LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(padding, 18.dp, padding, 28.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { SectionTitle("Settings") }
        item {
            val picked = vm.picked
            val pickedText = when {
                picked.isEmpty() -> "None picked"
                // The full-set check comes before the size check, so picking every sport reads
                // "All N sports" even when there are three or fewer.
                picked.size == Sport.entries.size -> "All ${picked.size} sports"
                picked.size <= 3 -> picked.joinToString(", ") { it.title }
                else -> picked.take(3).joinToString(", ") { it.title } + " + ${picked.size - 3} more"
            }
            SettingRow("Your sports", pickedText, screen, "sports", true) { vm.go(Screen.Onboarding()) }
        }
        item {
            SettingRow("Show sports with no games", if (vm.showEmptySports) "On" else "Off", screen, "empty", checked = vm.showEmptySports) { vm.toggleShowEmptySports() }
        }
        item { SettingRow("Refresh the schedule", if (vm.loading) "Updating…" else "Updates every 5 minutes", screen, "refresh") { vm.refresh() } }
        item {
            val account = vm.debridAccount
            // The first press only arms the disconnect; a second press performs it.
            var confirmDisconnect by remember { mutableStateOf(false) }
            val value = when {
                // The pending prompt outranks every account state, so the second press always
                // shows what it will do.
                confirmDisconnect -> "Select again to disconnect this device"
                account == null -> "Not linked, select to set up"
                // The expiry date uses English month names in the device time zone; a null
                // expiration drops the "until" part.
                account.premium -> "${vm.service.name}: ${account.username}" + (account.expiration?.let { " until ${DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH).format(it.atZone(ZoneId.systemDefault()))}" } ?: "")
                else -> "${vm.service.name}: subscription has run out"
            }
            SettingRow("Movies & TV Shows account", value, screen, tag = "rd", checked = confirmDisconnect) {
                if (account == null) {
                    vm.root(Screen.Movies())
                } else if (confirmDisconnect) {
                    vm.disconnectDebrid()
                    // Disarm after disconnecting, so the row no longer shows the prompt, and the
                    // next press, with no account, opens setup instead.
                    confirmDisconnect = false
                } else {
                    confirmDisconnect = true
                }
            }
        }
        // This row is for information only; selecting it does nothing.
        item { SettingRow("Time zone", ZoneId.systemDefault().id + ", from the device", screen, "tz") { } }
        item {
            val context = LocalContext.current
            val state = vm.update
            val preparing = state is UpdateState.Ready
            val value = when (state) {
                is UpdateState.Ready -> "Version ${state.version} is ready, select to install"
                is UpdateState.Downloading -> "Downloading ${state.version}… ${(state.progress * 100).toInt()}%"
                UpdateState.None -> "Version 0.5.32, select to check"
            }
            SettingRow("Updates", value, screen, "updates", checked = preparing) {
                if (state is UpdateState.Ready) vm.installUpdate(context) else vm.checkForUpdate(manual = true)
            }
        }
        // The message row is only added while a message exists.
        vm.updateMessage?.let { item { Text(it, style = Type.small.copy(fontSize = 13.sp), modifier = Modifier.padding(start = 4.dp)) } }
    }
}
