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
import org.robolectric.annotation.Config
import tv.belvavio.app.MainActivity
import tv.belvavio.app.data.Prefs
import tv.belvavio.app.net.RemoteConfig

/** Settings, self-update, remote config and the activity's own jobs (issue 11). */
class SettingsUpdateTest : AppTest() {
    /**
     * The remote config test maps FEED to FEED_NEW through its "moves" entry.
     */
    private val FEED = "https://site.example/update.json"
    private val FEED_NEW = "https://site.example/update-new.json"

    @Test
    @Config(qualifiers = "w960dp-h1600dp")
    fun settingsRows() = app("torbox.approve" to "1", screen = Screen.Settings()) {
        click("Show sports with no games")
        // The switch starts on, so one click should store false in Prefs.
        until("the switch saved") { !Prefs(context).showEmptySports }
        click("Refresh the schedule")
        until("the refresh") { !vm.loading }
        click("Version 0.5.32, select to check")
        sees("BelvaVio is up to date.")
        click("Your sports")
        // Continue leaves the sports picker and returns to Settings, which the next line confirms
        // by its first row.
        click("Continue")
        sees("Show sports with no games")
        click("Not linked, select to set up")
        // Setting up the service lands on Movies once the debrid state turns Active.
        until("Movies, linked there") { vm.screen is Screen.Movies && vm.debrid is DebridState.Active }
        click("Settings", exact = true)
        // The linked service's row is labelled with its name and a colon, and selecting it offers
        // the disconnect row.
        click(vm.service.name + ":")
        click("Select again to disconnect this device")
        sees("Not linked, select to set up")
    }

    @Test
    fun aReadyUpdateAsksForThePermissionThenInstallsOnReturn() = app("alt.site.example/update.json" to "/update-new.json", screen = Screen.Home()) {
        // The update feed is pointed at update-new.json, so a download starts and ends Ready.
        until("the download") { vm.update is UpdateState.Ready }
        sees("Update")
        click("Open settings", exact = true)
        val started = shadowOf(context as Application)
        // Without the install permission, Open settings starts the unknown-sources screen for the
        // app.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.nextStartedActivity.action)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val install = try {
            // Grant the permission first, then replay a return to the activity, which should start
            // the installer.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            until("the installer") { started.peekNextStartedActivity() != null }
            started.nextStartedActivity
        } finally { shadowOf(context.packageManager).setCanRequestPackageInstalls(false) }
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The downloaded APK file the installer was given is not empty.
        assertTrue((vm.update as UpdateState.Ready).apk.length() > 0)
    }

    @Test
    fun remoteConfigAppliedFromTheSavedCopyAtStartThenRefreshedOnResume() = app(
        "alt.site.example/config.json" to "down", "alt.mirror.example/config.json" to "down", screen = Screen.Home(),
        before = {
            // Fetched at most every few hours per process: earlier tests in this JVM fetched it.
            RemoteConfig::class.java.getDeclaredField("checkedAt").apply { isAccessible = true }.setLong(null, 0L)
            context.getSharedPreferences("gs_config", 0).edit().putString("json", """{"moves":{"$FEED":"$FEED_NEW"}}""").commit()
        },
    ) {
        // Both config hosts are down, so only the saved copy's move can point the app at the feed
        // that offers this update.
        until("the update the moved feed offers") { vm.update is UpdateState.Ready }
        System.clearProperty("stubs.alt.site.example/config.json")
        // Once the main config host is back, resuming should fetch a fresh config with no move for
        // FEED, so move() gives FEED back.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        until("the refreshed config") { RemoteConfig.move(FEED) == FEED }
    }

    @Test
    fun finishesWhenTheScreenTurnsOff() = app(screen = Screen.Home()) {
        scenario.onActivity { it.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)) }
        // isFinishing is read on the activity's thread through onActivity.
        until("the finish") { var f = false; scenario.onActivity { f = it.isFinishing }; f }
    }

    @Test
    fun finishesOnStopOnlyWithAPlayerShowing() = app(screen = Screen.Live()) {
        // First a stop and resume with no player showing, after which the test goes on to open
        // one.
        scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        click("Swans")
        click("Play", exact = true)
        until("the player") { vm.screen is Screen.Player }
        // A stop with the player showing should finish the activity.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun debugExtrasPlayAChannelByNameAndSilenceThePlayer() = app(screen = null, intent = Intent(context, MainActivity::class.java)
        .putExtra("channel", "7afl").putExtra("silent", true)) {
        try {
            // The extra "7afl" is expected to open the game whose home is "7AFL".
            until("the channel") { (vm.screen as? Screen.Player)?.game?.home == "7AFL" }
            assertTrue(DebugFlags.silent)
        } finally { DebugFlags.silent = false }
    }
}
