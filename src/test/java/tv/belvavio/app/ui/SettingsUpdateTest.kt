package tv.belvavio.app.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.belvavio.app.data.Prefs
import tv.belvavio.app.net.RemoteConfig

/** Settings, self-update, remote config and the activity's own jobs (issue 11). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SettingsUpdateTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun <T> switched(key: String, to: String, block: () -> T): T {
        System.setProperty("stubs.alt.$key", to)
        try { return block() } finally { System.clearProperty("stubs.alt.$key") }
    }

    @Test
    fun settingsRows() {
        val app = TestApp(rule).start().enter()
        app.click("Settings")
        app.click("Show sports with no games")
        assertFalse(Prefs(app.context).showEmptySports)
        app.click("Refresh the schedule")
        rule.waitUntil(30_000) { !app.vm.loading }
        app.click("Version 0.5.32, select to check")
        app.sees("BelvaVio is up to date.")
        app.click("Your sports")
        app.click("Continue")
        assertTrue(app.vm.screen is Screen.Settings)
        app.click("Not linked, select to set up")
        assertTrue(app.vm.screen is Screen.Movies)
    }

    @Test
    fun readyUpdatePromptsForThePermissionThenInstallsOnReturn() = switched("site.example/update.json", "/update-new.json") {
        val app = TestApp(rule).start().enter()
        rule.waitUntil(30_000) { app.vm.update is UpdateState.Ready }
        app.sees("Update")
        app.click("Open settings")
        val shadowApp = shadowOf(app.vm.getApplication<android.app.Application>())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowApp.nextStartedActivity.action)
        shadowOf(app.context.packageManager).setCanRequestPackageInstalls(true)
        app.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        val install = shadowApp.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue((app.vm.update as UpdateState.Ready).apk.length() > 0)
    }

    @Test
    fun remoteConfigFromTheSavedCopyAtStartThenRefreshedOnResume() {
        // The config is fetched at most every few hours per process; earlier tests in this JVM fetched it.
        RemoteConfig::class.java.getDeclaredField("checkedAt").apply { isAccessible = true }.setLong(null, 0L)
        val app = switched("site.example/config.json", "down") {
            switched("mirror.example/config.json", "down") {
                TestApp(rule).start {
                    context.getSharedPreferences("gs_config", 0).edit()
                        .putString("json", """{"moves":{"https://access-list.example":"https://moved.invalid"},"off":["PLUTO"]}""").commit()
                }.apply { sees("Couldn't check this device") }
            }
        }
        assertTrue(RemoteConfig.isOff("PLUTO"))
        app.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.waitUntil(30_000) { !RemoteConfig.isOff("PLUTO") }
        app.click("Try again")
        app.sees("Get BelvaVio on this TV")
    }

    @Test
    fun finishesWhenTheScreenTurnsOffAndOnStopWithAPlayerShowing() {
        val app = TestApp(rule).start().enter()
        app.scenario.onActivity { it.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); assertTrue(it.isFinishing) }
        val again = TestApp(rule).start().enter()
        again.vm.watchTwitch("somebody", "Somebody", null)
        rule.waitForIdle()
        again.scenario.moveToState(Lifecycle.State.CREATED)
        assertEquals(Lifecycle.State.DESTROYED, again.scenario.state)
    }
}
