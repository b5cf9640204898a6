package tv.belvavio.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import tv.belvavio.app.MainActivity

/** Runs a job from MainActivity behind the access gate, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var vm: AppViewModel
    /** Every player opened, in order (a short video can play out between two looks at the screen). */
    val opened = mutableListOf<Screen.VodPlayer>()

    /** Starts the app with the stand-in's [state], lets it past the gate and opens [screen]. */
    fun app(vararg state: Pair<String, String>, screen: Screen = Screen.Movies(), test: () -> Unit) {
        stubs.StandIn.start()
        reset()
        state.forEach { (k, v) -> System.setProperty("stubs.$k", v) }
        try {
            ActivityScenario.launch(MainActivity::class.java).use { s ->
                s.onActivity { a ->
                    // Saved state outlives a test here: each starts with none.
                    listOf("torbox", "progress", "watching").forEach { a.getSharedPreferences(it, 0).edit().clear().commit() }
                    vm = ViewModelProvider(a)[AppViewModel::class.java]
                }
                until("the access check") { vm.access != AccessState.Checking }
                val watch = Snapshot.registerApplyObserver { _, _ ->
                    (vm.stack.lastOrNull() as? Screen.VodPlayer)?.let { p -> if (opened.none { it === p }) opened += p }
                }
                vm.access = AccessState.Ok
                vm.disconnectDebrid()
                vm.root(screen)
                test()
                watch.dispose()
            }
        } finally {
            reset()
        }
    }

    /** Clears the stand-in's state and switches. */
    fun reset() = System.getProperties().stringPropertyNames().filter { it.startsWith("stubs.torbox") || it.startsWith("stubs.alt") }
        .forEach(System::clearProperty)

    fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) {
                "no $what (${vm.debrid}); on screen: " + rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
                    .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString(" | ")
            }
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
            rule.mainClock.advanceTimeBy(250)
            rule.waitForIdle()
            Thread.sleep(20)
        }
    }

    fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun sees(text: String) = until("\"$text\" on screen") { shown(text) }
    fun click(text: String, exact: Boolean = false) {
        sees(text)
        rule.onAllNodesWithText(text, substring = !exact).onFirst().performClick()
    }

}
