/*
 * Renders the device access gate for each AccessState and keeps re-checking access in the
 * background. AccessScreen chooses a body by state: a spinner while checking or once Ok, a Device
 * ID panel for NeedCode and Revoked, and a retry button for Unreachable. While the state is
 * NeedCode or Revoked, a LaunchedEffect loop calls vm.checkAccess(true) every 20 seconds. The
 * effect is keyed on that boolean, so it is cancelled when a new state leaves the polling set and
 * started again when one enters it. DeviceIdPanel shows vm.deviceId, and FocusedButton takes focus
 * on first composition.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The access gate: shows this TV's Device ID and quietly re-checks until it's approved
 * (\u2192 [AccessState.Ok]) or access has ended ([AccessState.Revoked]).
 */
@Composable
fun AccessScreen(vm: AppViewModel, state: AccessState) {
    val compact = LocalCompact.current

    // Re-check every 20 s while waiting for approval or after access has ended.
    val gatePolling = state is AccessState.NeedCode || state == AccessState.Revoked
    // Keyed on the boolean rather than on state, so going from NeedCode with one error to NeedCode
    // with another, or to Revoked, keeps the running timer instead of restarting the 20 s wait.
    LaunchedEffect(gatePolling) {
        // gatePolling is captured as a constant for this effect, so the loop never ends by its own
        // test; it stops only when the key changes or the screen leaves composition and the
        // coroutine is cancelled during delay.
        while (gatePolling) {
            delay(20_000)
            // Polls pass true, while the Try again button calls checkAccess with no argument.
            vm.checkAccess(true)
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(GS.bg),
        contentAlignment = Alignment.Center,
    ) {
        // The width cap keeps the text column readable on wide screens, and verticalScroll lets
        // the content stay reachable when it is taller than a compact screen. Padding comes after
        // the scroll modifier, so it scrolls with the content.
        Column(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = if (compact) 20.dp else 40.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Wordmark(size = if (compact) 26 else 30)

            when (state) {
                // Ok shares the checking spinner, so this screen never renders an empty body.
                AccessState.Checking, AccessState.Ok -> {
                    // Loading indicator while the device is being checked.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = GS.blue,
                            strokeWidth = 3.dp,
                        )
                        Text("Checking this device\u2026", style = Type.body.copy(color = GS.muted))
                    }
                }

                is AccessState.NeedCode -> {
                    Text("Get BelvaVio on this TV", style = Type.h1.copy(fontSize = 24.sp))
                    DeviceIdPanel(
                        vm = vm,
                        text = "Send this device's ID to the developer of BelvaVio. It unlocks by itself once approved.",
                    )
                    // The error line appears only when NeedCode carries a non-null message.
                    state.error?.let {
                        Text(it, style = Type.body.copy(color = GS.live))
                    }
                }

                AccessState.Revoked -> {
                    Text("Access to BelvaVio has ended on this device", style = Type.h1.copy(fontSize = 24.sp))
                    DeviceIdPanel(
                        vm = vm,
                        text = "Ask the developer of BelvaVio to approve this device again. It unlocks by itself once approved.",
                    )
                }

                AccessState.Unreachable -> {
                    Text("Couldn't check this device", style = Type.h1.copy(fontSize = 24.sp))
                    Text(
                        "BelvaVio checks in every few days. " +
                            "Check the internet connection, then try again.",
                        style = Type.body.copy(color = GS.soft, fontSize = 16.sp),
                    )
                    // Retrying here is the only manual path; the other states rely on the polling
                    // loop above.
                    FocusedButton("Try again") { vm.checkAccess() }
                }
            }
        }
    }
}

/** The tinted Device ID card with a waiting indicator. */
@Composable
private fun DeviceIdPanel(vm: AppViewModel, text: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GS.banner, RoundedCornerShape(12.dp))
            .border(1.dp, GS.bannerBorder, RoundedCornerShape(12.dp))
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(text, style = Type.body.copy(color = GS.soft, fontSize = 16.sp))
        Text(
            "THIS DEVICE'S ID",
            style = Type.eyebrow.copy(color = GS.bannerText, fontSize = 12.sp),
            modifier = Modifier.padding(top = 4.dp),
        )
        // Read from the view model on every composition of this panel.
        Text(vm.deviceId, style = Type.display.copy(color = GS.blue, fontSize = 44.sp, letterSpacing = 4.sp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = GS.bannerText,
                strokeWidth = 2.dp,
            )
            Text(
                "Waiting for approval\u2026",
                style = Type.small.copy(color = GS.bannerText, fontSize = 13.sp),
            )
        }
    }
}

/** A focused-by-default button for the recovery paths. */
@Composable
private fun FocusedButton(text: String, onClick: () -> Unit) {
    val f = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once each time the button enters composition.
    // runCatching absorbs the exception requestFocus throws if the requester is not yet attached.
    LaunchedEffect(Unit) { runCatching { f.requestFocus() } }
    GsButton(text = text, onClick = onClick, modifier = Modifier.focusRequester(f), primary = true)
}
