package tv.belvavio.app.ui

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tv.belvavio.app.data.Prefs
import tv.belvavio.app.net.RemoteConfig

/** Settings, self-update, remote config and the activity's own jobs (issue 11). */
class SettingsUpdateTest : AppTest() {
    @Test
    fun settingsRows() = app(screen = Screen.Settings()) {
        click("Show sports with no games")
        until("the switch saved") { !Prefs(context).showEmptySports }
        click("Refresh the schedule")
        until("the refresh") { !vm.loading }
        click("Version 0.5.32, select to check")
        sees("BelvaVio is up to date.")
        click("Your sports")
        click("Continue")
        until("Settings again") { vm.screen is Screen.Settings }
        click("Not linked, select to set up")
        until("Movies") { vm.screen is Screen.Movies }
    }

    @Test
    fun aReadyUpdateAsksForThePermissionThenInstallsOnReturn() = app("alt.site.example/update.json" to "/update-new.json", screen = Screen.Home()) {
        until("the download") { vm.update is UpdateState.Ready }
        sees("Update")
        click("Open settings")
        val started = shadowOf(context as Application)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.nextStartedActivity.action)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        until("the installer") { started.peekNextStartedActivity() != null }
        val install = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue((vm.update as UpdateState.Ready).apk.length() > 0)
    }

    @Test
    fun remoteConfigAppliedFromTheSavedCopyAtStartThenRefreshedOnResume() = app(
        "alt.site.example/config.json" to "down", "alt.mirror.example/config.json" to "down", gated = true,
        before = {
            // Fetched at most every few hours per process: earlier tests in this JVM fetched it.
            RemoteConfig::class.java.getDeclaredField("checkedAt").apply { isAccessible = true }.setLong(null, 0L)
            context.getSharedPreferences("gs_config", 0).edit()
                .putString("json", """{"moves":{"https://access-list.example":"https://moved.invalid"},"off":["PLUTO"]}""").commit()
        },
    ) {
        sees("Couldn't check this device")
        assertTrue(RemoteConfig.isOff("PLUTO"))
        System.clearProperty("stubs.alt.site.example/config.json")
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        until("the refreshed config") { !RemoteConfig.isOff("PLUTO") }
        click("Try again")
        sees("Get BelvaVio on this TV")
    }

    @Test
    fun finishesWhenTheScreenTurnsOff() = app(screen = Screen.Home()) {
        scenario.onActivity { it.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)) }
        until("the finish") { var f = false; scenario.onActivity { f = it.isFinishing }; f }
    }

    @Test
    fun finishesOnStopWithAPlayerShowingOnly() = app(screen = Screen.Home()) {
        scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        vm.watchTwitch("somebody", "Somebody", null)
        until("the player") { vm.screen is Screen.Player }
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
