package tv.belvavio.app.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIn
import tv.belvavio.app.stream.VideoHosts

/** Replays: listing sites, their videos and parts, AFL through Brightcove, and the Knaben-built ones. */
@RunWith(RobolectricTestRunner::class)
class ReplaysTest {
    @Before fun up() = StandIn.start()

    @Test
    fun siteListVideosAndParts() = runBlocking {
        val list = Replays.list(Replays.Site.NFL)
        assertEquals(listOf("Harbour Sharks v Copper Kings", "Pilots v Rangers", "Bills v Jets"), list.map { it.name })
        val r = list.first()
        assertEquals("https://nfl-video.com/img/harbour-v-copper.jpg", r.image)
        val videos = Replays.videos(r)
        assertEquals(listOf("Full game", "Post-game press conference"), videos.map { it.name })
        // The ok.ru server ranks first; Dailymotion is dropped; the other server is a page to scrape.
        val (ok, page) = videos.first().servers
        assertEquals(VideoHosts.Kind.OKRU to listOf("https://ok.ru/videoembed/7001"), ok.host to ok.links)
        for (s in listOf(ok, page)) {
            assertEquals(listOf("https://okcdn.ru/hls/master.m3u8"), Replays.parts(s, r.url).map { it.url })
        }
    }

    @Test
    fun aflReplaysPlayThroughBrightcove() = runBlocking {
        val r = Replays.list(Replays.Site.AFL).single()
        assertEquals("Sharks v Kings", r.name)
        assertTrue(r.detail.startsWith("Round 12 · "))
        val parts = Replays.parts(Replays.videos(r).single().servers.single(), r.url)
        assertEquals(listOf("https://edge.api.brightcove.com/hls/master.m3u8"), parts.map { it.url })
    }

    @Test
    fun f1MotoGpAndFightReplaysFromTorrentSearch() = runBlocking {
        val f1 = Replays.list(Replays.Site.F1)
        val aus = f1.first { it.name == "Australian Grand Prix" }
        assertEquals("Australia", aus.short)
        assertTrue(aus.videos!!.flatMap { it.servers }.all { it.torrent != null })
        assertNotNull(Replays.list(Replays.Site.MOTOGP).firstOrNull { it.name == "Qatar Grand Prix" && it.short == "Qatar" })
        val fight = Replays.list(Replays.Site.FIGHTS).single()
        val main = Replays.videos(fight).single { it.name == "Main Card" }
        // The torrent comes first, then the hosted copy.
        assertEquals(listOf(true, false), main.servers.map { it.torrent != null })
    }
}
