package tv.belvavio.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIn
import tv.belvavio.app.net.Http

/** Movies & TV Shows data: catalogue, versions, the debrid service and credits, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MoviesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Before fun up() = StandIn.start()

    @Test
    fun catalogueRowsSearchAndDetails() = runBlocking {
        assertTrue(Cinemeta.row(Cinemeta.ROWS[0]).any { it.id == "tt0000101" && it.name == "Harbour Lights" })
        val found = Cinemeta.search("harbour")
        assertTrue(found.isNotEmpty() && found.all { "harbour" in it.name.lowercase() })
        val d = Cinemeta.details("tt0000201", Cinemeta.Kind.SERIES)
        assertEquals("Coastline", d.title.name)
        // TVmaze adds the episodes Cinemeta lacks, in season order.
        assertTrue(d.episodes.any { it.season == 2 && it.number == 1 && it.name == "New waters" })
        assertEquals(d.episodes.sortedWith(compareBy({ it.season }, { it.number })), d.episodes)
    }

    @Test
    fun versionsAreParsedKeptAndRanked() = runBlocking {
        val v = Torrentio.versions("tt0000101", title = "Harbour Lights")
        assertTrue(v.isNotEmpty())
        assertEquals(Torrentio.Res.FHD, v.first().res)
        // Camera copies and foreign-language releases are dropped.
        assertFalse(v.any { "HDCAM" in it.release || "ITA" in it.release })
    }

    @Test
    fun torBoxLinksAndGivesAStream() = runBlocking {
        val tb = TorBox(ctx)
        val code = tb.startLink()
        assertFalse(tb.pollLink(code))
        Http.textBlocking("https://tor.box/link?code=${code.userCode}")
        assertTrue(tb.pollLink(code))
        assertTrue(tb.linked)
        assertTrue(tb.account().premium)
        val all = Torrentio.versions("tt0000101", title = "Harbour Lights")
        // The first (BluRay) release isn't cached by the service; the others are.
        assertEquals(all.drop(1).map { it.hash }.toSet(), tb.readyHashes(all.map { it.hash }))
        val v = all[1]
        val ready = tb.stream(v, null, null)!!
        assertTrue(ready.filename.endsWith(".mkv"))
        assertTrue(Http.client.newCall(okhttp3.Request.Builder().url(ready.url).build()).execute().use { it.isSuccessful })
        tb.disconnect()
        assertFalse(tb.linked)
    }

    @Test
    fun creditsLookup() = runBlocking {
        val info = Credits(ctx).lookup("tt0000201", 1, 1)!!
        assertEquals(60_000L, info.lengthMs)
        assertTrue(info.trusted)
        assertEquals(30_000L..75_000L, info.intro)
    }
}
