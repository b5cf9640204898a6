package tv.belvavio.app.ui

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import tv.belvavio.app.MainActivity
import tv.belvavio.app.data.Prefs

/** The app as a user opens it: MainActivity against the stand-in server. */
internal class TestApp(private val rule: ComposeTestRule) {
    val context: Context = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var vm: AppViewModel

    /** Starts the app; [before] prepares what an earlier run would have left (prefs, files). */
    fun start(onboarded: Boolean = true, before: TestApp.() -> Unit = {}): TestApp {
        stubs.StandIn.start()
        Prefs(context).onboarded = onboarded
        before()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return this
    }

    /** Waits for the access list to refuse this device, then lets it in: where every job test begins. */
    fun enter(): TestApp {
        rule.waitUntil(30_000) { vm.access != AccessState.Checking }
        vm.access = AccessState.Ok
        rule.waitForIdle()
        return this
    }

    /** Waits until [text] is on screen. */
    fun sees(text: String, substring: Boolean = false) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for [text], then clicks it. */
    fun click(text: String, substring: Boolean = false) {
        sees(text, substring)
        rule.onAllNodesWithText(text, substring).onFirst().performClick()
        rule.waitForIdle()
    }
}
