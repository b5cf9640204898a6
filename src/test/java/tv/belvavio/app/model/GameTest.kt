package tv.belvavio.app.model

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.belvavio.app.R

@RunWith(RobolectricTestRunner::class)
class GameTest {
    private val start = Instant.parse("2026-12-16T18:00:00Z")
    private val end = Instant.parse("2026-12-16T20:00:00Z")

    @Test
    fun liveFromStartUntilEndThenOver() {
        val g = Game("g", Sport.values().first(), "Home", "Away", "Cup", start, end, emptyList())
        assertFalse(g.isLive(start.minusSeconds(1)))
        assertTrue(g.isLive(start))
        assertTrue(g.isLive(end.minusSeconds(1)))
        assertFalse(g.isLive(end))
        assertTrue(g.isOver(end))
        assertEquals("Home v Away", g.title)
    }

    @Test
    fun linkAirsInsideItsWindowsOnly() {
        val l = StreamLink("n", "HD", "https://x", Source.values().first(), LinkSupport.values().first(), airs = listOf(start..end))
        assertTrue(l.airingAt(start))
        assertFalse(l.airingAt(end))
        assertFalse(l.copy(airs = emptyList()).airingAt(start))
    }

    @Test
    fun appResourcesComeFromTheAaptPackage() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("logo_wide", ctx.resources.getResourceEntryName(R.drawable.logo_wide))
        assertTrue(ctx.resources.getDrawable(R.drawable.logo_full, null).intrinsicWidth > 0)
    }
}
