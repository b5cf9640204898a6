package tv.belvavio.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIn
import tv.belvavio.app.model.Sport
import tv.belvavio.app.stream.Hls
import tv.belvavio.app.stream.PlutoResolver

/** What the app keeps on the device, and the Pluto boot. */
@RunWith(RobolectricTestRunner::class)
class LocalTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun watchProgressIsKept() {
        val t = Cinemeta.Title("tt0000201", Cinemeta.Kind.SERIES, "Harbour Patrol", "2021-now", null, null, null, null, emptyList(), null)
        val ep = Cinemeta.Episode(1, 2, "Night Shift", null, null, null)
        val key = WatchProgress.key(t.id, 1, 2)
        WatchProgress(ctx).apply { started(t, ep); save(key, 600_000, 2_400_000) }
        val again = WatchProgress(ctx)
        assertEquals(WatchProgress.Spot(600_000, 2_400_000), again[key])
        assertTrue(again[key]!!.resumable)
        assertNull(again[WatchProgress.key(t.id, 1, 3)])
        val w = again.watching().single()
        assertEquals(t.id to 2, w.title.id to w.episode?.number)
    }

    @Test
    fun prefsAreKept() {
        Prefs(ctx).apply { onboarded = true; picked = listOf(Sport.AFL); twitchChannels = listOf("speedlap", "pixelchef"); showEmptySports = false }
        val p = Prefs(ctx)
        assertEquals(listOf(Sport.AFL), p.picked)
        assertEquals(listOf("speedlap", "pixelchef"), p.twitchChannels)
        assertTrue(p.onboarded && !p.showEmptySports)
    }

    @Test
    fun plutoBootGivesAPlayableStitcherUrl() {
        StandIn.start()
        val r = PlutoResolver.resolve("/hls/master.m3u8")
        assertEquals("https://boot.pluto.tv/hls/master.m3u8?appName=web&jwt=pluto-session", r.url)
        assertTrue(Hls.isMaster(Hls.text(r.url, r.headers)))
    }
}
