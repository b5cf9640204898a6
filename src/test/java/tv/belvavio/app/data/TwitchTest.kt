package tv.belvavio.app.data

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIn
import tv.belvavio.app.stream.Hls

/** Twitch through GQL and usher, against the stand-in's channels. */
@RunWith(RobolectricTestRunner::class)
class TwitchTest {
    @Test
    fun browseSearchAndPlay(): Unit = runBlocking {
        StandIn.start()
        val live = Twitch.live()
        assertTrue(live.any { it.login == "speedlap" && it.category == "iRacing" })
        assertTrue(Twitch.categories().any { it.title == "Just Chatting" || it.name == "Just Chatting" })
        val chatting = Twitch.category("Just Chatting")
        assertEquals(setOf("harbourcam", "pixelchef"), chatting.map { it.login }.toSet())
        val ch = Twitch.channels(listOf("harbourcam", "harbourmaster")).associateBy { it.login }
        assertEquals("HarbourCam", ch["harbourcam"]!!.name)
        assertNull(ch["harbourmaster"]!!.live)
        assertTrue(Twitch.search("harbour").map { it.login }.containsAll(listOf("harbourcam", "harbourmaster")))
        val r = Twitch.resolve("speedlap")
        assertTrue(Hls.isMaster(Hls.text(r.url, r.headers)))
        assertThrows(IOException::class.java) { Twitch.resolve("harbourmaster") }
    }
}
