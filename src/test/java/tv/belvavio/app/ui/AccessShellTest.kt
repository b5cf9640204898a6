package tv.belvavio.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.belvavio.app.data.Prefs
import tv.belvavio.app.model.Sport

/** The access gate, the shell and onboarding (issue 6). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class AccessShellTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun <T> listDown(block: () -> T): T {
        System.setProperty("stubs.alt.access-list.example/", "down")
        try { return block() } finally { System.clearProperty("stubs.alt.access-list.example/") }
    }

    @Test
    fun unreachableThenTryAgainShowsTheRefusedDeviceId() {
        val app = listDown { TestApp(rule).start().apply { sees("Couldn't check this device") } }
        app.click("Try again")
        app.sees("Get BelvaVio on this TV")
        app.sees(app.vm.deviceId)
    }

    @Test
    fun graceKeepsAnAcceptedDeviceInOnlyWhileTheListIsUnreachable() {
        val app = TestApp(rule).start()
        rule.waitUntil(30_000) { app.vm.access is AccessState.NeedCode }
        fun check(acceptedDaysAgo: Long, down: Boolean): AccessState {
            app.context.getSharedPreferences("access", 0).edit()
                .putLong("okAt", System.currentTimeMillis() - acceptedDaysAgo * 86_400_000).commit()
            val check = { app.vm.checkAccess(); rule.waitUntil(30_000) { app.vm.access != AccessState.Checking } }
            if (down) listDown(check) else check()
            return app.vm.access
        }
        assertEquals(AccessState.Ok, check(3, down = true))
        assertEquals(AccessState.Unreachable, check(5, down = true))
        assertEquals(AccessState.Revoked, check(1, down = false))
    }

    @Test
    fun navOpensSectionsBackPopsAndHiddenSectionsStayOut() {
        val app = TestApp(rule).start {
            context.getSharedPreferences("access", 0).edit().putStringSet("hidden", setOf("twitch")).commit()
        }.enter()
        assertTrue(rule.onAllNodesWithText("Twitch").fetchSemanticsNodes().isEmpty())
        app.click("Live Sport")
        assertTrue(app.vm.screen is Screen.Live)
        app.click("Settings")
        app.click("Your sports")
        assertTrue(app.vm.screen is Screen.Onboarding)
        app.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertTrue(app.vm.screen is Screen.Settings)
        assertEquals(1, app.vm.stack.size)
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-port")
    fun compactTabBarOpensSections() {
        val app = TestApp(rule).start().enter()
        app.click("Sports")
        assertTrue(app.vm.screen is Screen.Sports)
    }

    @Test
    fun onboardingPicksSportsAndContinuesHome() {
        val app = TestApp(rule).start(onboarded = false).enter()
        app.click("Unselect all")
        app.sees("Pick at least one sport")
        app.click("Select all")
        app.sees("${Sport.entries.size} picked")
        app.click(Sport.AFL.title)
        app.sees("${Sport.entries.size - 1} picked")
        app.click("Continue")
        assertTrue(app.vm.screen is Screen.Home)
        assertEquals(Sport.entries - Sport.AFL, Prefs(app.context).picked)
        assertTrue(Prefs(app.context).onboarded)
    }
}
