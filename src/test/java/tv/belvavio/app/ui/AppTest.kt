package tv.belvavio.app.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
    lateinit var scenario: ActivityScenario<MainActivity>
    /** Every player opened, in order (a short video can play out between two looks at the screen). */
    val opened = mutableListOf<Screen.VodPlayer>()
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Starts the app from [intent] with the stand-in's [state] and what an earlier run left
     * ([before]), lets it past the gate unless [gated], and opens [screen] (null: where the app starts).
     */
    fun app(vararg state: Pair<String, String>, screen: Screen? = Screen.Movies(), gated: Boolean = false,
            intent: Intent = Intent(context, MainActivity::class.java), before: () -> Unit = {}, test: () -> Unit) {
        stubs.StandIn.start()
        reset()
        state.forEach { (k, v) -> System.setProperty("stubs.$k", v) }
        before()
        // The view-model factory and FileProvider keep the first test's Application (files) in statics;
        // each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        try {
            ActivityScenario.launch<MainActivity>(intent).use { s ->
                scenario = s
                s.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
                val watch = Snapshot.registerApplyObserver { _, _ ->
                    (vm.stack.lastOrNull() as? Screen.VodPlayer)?.let { p -> if (opened.none { it === p }) opened += p }
                }
                if (!gated) {
                    until("the access check") { vm.access != AccessState.Checking }
                    vm.access = AccessState.Ok
                    vm.disconnectDebrid()
                    screen?.let(vm::root)
                }
                test()
                watch.dispose()
            }
        } finally {
            reset()
        }
    }

    /** Clears the stand-in's state and switches, and the decoders the player found (a test registers its own). */
    fun reset() = System.getProperties().stringPropertyNames().filter { it.startsWith("stubs.torbox") || it.startsWith("stubs.alt") || it.startsWith("stubs.count") }
        .forEach(System::clearProperty).also { MediaCodecUtil.clearDecoderInfoCache() }

    fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) {
                "no $what (${vm.debrid}); on screen: " + rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
                    .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString(" | ").replace("\n", " ")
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

/** The player views under this view, in panel order. */
fun View.playerViews(): List<PlayerView> = if (this is PlayerView) listOf(this)
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).playerViews() } }.orEmpty()
