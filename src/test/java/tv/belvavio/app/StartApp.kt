package tv.belvavio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tv.belvavio.app.ui.AccessState
import tv.belvavio.app.ui.AppViewModel

/**
 * The start (README; not in the default run): MainActivity against the stand-in server, left to
 * settle; prints the texts on screen and saves the screen as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        stubs.StandIn.start()
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            lateinit var vm: AppViewModel
            s.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
            rule.waitUntil(30_000) { vm.access != AccessState.Checking }
            rule.waitForIdle()
            fun texts(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty()
                .map { it.text } + n.children.flatMap(::texts)
            texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
            s.onActivity { a ->
                val v = a.window.decorView
                val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(b))
                File("target/start.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
