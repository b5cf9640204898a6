package tv.belvavio.app.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIn
import tv.belvavio.app.data.Repository
import tv.belvavio.app.model.Game
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.SourceRef
import tv.belvavio.app.model.Sport

/** The shared HTTP helper, the remote config it carries and the failure reports, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class HttpTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Before fun up() = StandIn.start()

    @Test
    fun configIsAppliedAndItsMovesAndSwitchesHonoured() {
        ctx.getSharedPreferences("gs_config", 0).edit().putString("json",
            """{"moves":{"https://nfl-video.com/moved":"https://nfl-video.com/"},"off":["viprow"]}""").commit()
        RemoteConfig.init(ctx)
        assertTrue(Http.textBlocking("https://nfl-video.com/moved").contains("short_item"))
        assertTrue(RemoteConfig.isOff("VIPROW"))
        val now = Instant.now()
        val g = Game("g", Sport.AFL, "Sharks", "Kings", "AFL", now, now, listOf(SourceRef(Source.VIPROW, "v"), SourceRef(Source.FTA, "f")))
        assertEquals(listOf(Source.FTA), Repository.englishOnly(g)!!.refs.map { it.source })
        // The stand-in's config switches nothing off and moves nothing; it replaces the cached one.
        RemoteConfig.refresh(force = true)
        assertFalse(RemoteConfig.isOff("VIPROW"))
        assertThrows(IOException::class.java) { Http.textBlocking("https://nfl-video.com/moved") }
        assertEquals(JSONObject(Http.textBlocking("https://site.example/config.json1")).toString(),
            JSONObject(ctx.getSharedPreferences("gs_config", 0).getString("json", null)!!).toString())
    }

    @Test
    fun playbackFailureIsReported() {
        RemoteConfig.refresh(force = true)
        Reports.failed("Harbour TV", listOf("https://i.mjh.nz/harbour.m3u8"))
        var seen = ""
        for (i in 0 until 50) {
            seen = Http.textBlocking("https://ntfy.sh/json")  // the stand-in config's topic is ""
            if (seen.isNotEmpty()) break
            Thread.sleep(100)
        }
        val m = JSONObject(seen.lines().first())
        assertEquals("BelvaVio: playback failed", m.getString("title"))
        assertTrue(m.getString("message").startsWith("Couldn't play: Harbour TV\nhttps://i.mjh.nz/harbour.m3u8\n"))
    }

    @Test
    fun eachFoundKeepsItsOwnMatch() {
        val all = Regex("(a)|(b)").scan("xaby").toList()
        assertEquals(listOf(1..1, 2..2), all.map { it.range })
        assertEquals(listOf("b", "", "b"), all[1].groupValues)
        assertNull(all[1].groups[1])
        assertEquals("a", all[0].groups[1]?.value)
    }

    @Test
    fun urlsResolveAndEntitiesDecode() {
        assertEquals("https://a.b/x/z.ts", Http.resolve("https://a.b/x/y.m3u8", "z.ts"))
        assertEquals("https://c.d/e", Http.resolve("https://a.b/x/", "//c.d/e"))
        assertEquals("https://a.b/e", Http.resolve("https://a.b/x/", "/e"))
        assertEquals("http://a.b:8080", Http.origin("http://a.b:8080/x?y"))
        assertEquals("https://a.b", Http.origin("https://a.b/x"))
        assertEquals("a.b", Http.host("https://a.b:444/x"))
        assertEquals("\"Tom & Jerry's\" <1> ©", Http.unescape("&quot;Tom &amp; Jerry&#39;s&quot; &lt;1&gt; &#169;"))
    }
}
