package tv.belvavio.app.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config
import tv.belvavio.app.data.Prefs
import tv.belvavio.app.model.Sport

/** The access gate, the shell and onboarding (issue 6). */
class AccessShellTest : AppTest() {
    private val down = "stubs.alt.access-list.example/"
    private fun onboarded() { Prefs(context).onboarded = true }

    @Test
    fun unreachableThenTryAgainShowsTheRefusedDeviceId() = app("alt.access-list.example/" to "down", gated = true) {
        sees("Couldn't check this device")
        // With the list back, Try again reaches it; the device isn't on it, so the code screen
        // shows its id.
        System.clearProperty(down)
        click("Try again")
        sees("Get BelvaVio on this TV")
        sees(vm.deviceId)
    }

    @Test
    fun graceKeepsAnAcceptedDeviceInOnlyWhileTheListIsUnreachable() = app(gated = true) {
        until("the refusal") { vm.access is AccessState.NeedCode }
        fun check(acceptedDaysAgo: Long, listDown: Boolean): AccessState {
            // commit writes the backdated time, in whole days of 86,400,000 ms, before the check
            // reads it.
            context.getSharedPreferences("access", 0).edit()
                .putLong("okAt", System.currentTimeMillis() - acceptedDaysAgo * 86_400_000).commit()
            if (listDown) System.setProperty(down, "down") else System.clearProperty(down)
            vm.checkAccess()
            until("the check") { vm.access != AccessState.Checking }
            return vm.access
        }
        // With the list down, an acceptance 3 days old still lets the device in but one 5 days old
        // doesn't; with the list up, a refusal revokes even a day-old acceptance.
        assertEquals(AccessState.Ok, check(3, listDown = true))
        assertEquals(AccessState.Unreachable, check(5, listDown = true))
        assertEquals(AccessState.Revoked, check(1, listDown = false))
    }

    @Test
    fun navOpensSectionsBackPopsAndHiddenSectionsStayOut() = app(screen = null, before = {
        onboarded()
        context.getSharedPreferences("access", 0).edit().putStringSet("hidden", setOf("twitch")).commit()
    }) {
        sees("Live Sport")
        assertFalse(shown("Twitch"))
        click("Live Sport", exact = true)
        until("Live Sport") { vm.screen is Screen.Live }
        click("Settings", exact = true)
        click("Your sports")
        sees("Pick your sports")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        sees("Show sports with no games")
        // Back pops the sports picker to Settings, leaving one screen on the stack.
        assertEquals(1, vm.stack.size)
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-port")
    fun compactTabBarOpensSections() = app(screen = null, before = ::onboarded) {
        click("Sports", exact = true)
        until("Sports") { vm.screen is Screen.Sports }
    }

    @Test
    @Config(qualifiers = "w960dp-h1600dp")
    fun onboardingPicksSportsAndContinuesHome() = app(screen = null) {
        click("Unselect all", exact = true)
        until("none picked") { vm.picked.isEmpty() }
        click("Select all", exact = true)
        click(Sport.AFL.title, exact = true)
        until("AFL unpicked") { vm.picked == Sport.entries - Sport.AFL }
        click("Continue")
        until("Home") { vm.screen is Screen.Home }
        assertEquals(Sport.entries - Sport.AFL, Prefs(context).picked)
    }
}
