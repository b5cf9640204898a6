package tv.belvavio.app.sources

import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIn
import tv.belvavio.app.data.Repository
import tv.belvavio.app.model.Game
import tv.belvavio.app.model.Source.*
import tv.belvavio.app.model.SourceRef
import tv.belvavio.app.model.Sport
import tv.belvavio.app.stream.Hls
import tv.belvavio.app.stream.StreamSession
import tv.belvavio.app.ui.AppViewModel

/**
 * The schedule, links, Live TV channels and stream resolving of every source, through the app's own
 * code against the stand-in server (samples under stubs/sites, their times stamped around the moment they are read).
 */
@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    private val now = Instant.now()

    @Before fun server() = StandIn.start()

    private fun schedule() = runBlocking { Repository.schedule(now) }
    private fun links(games: List<Game>) = runBlocking { games.flatMap { Repository.links(it) } }
    private val vm by lazy { AppViewModel(ApplicationProvider.getApplicationContext()) }
    private fun channels() = runBlocking {
        // The Samsung list, which the channel list fetches in the background, awaited first.
        SamsungTv.movies(); vm.loadFta(); vm.ftaChannels!!
    }

    @Test fun combinedScheduleMergesFixturesAcrossSources() {
        // Most VipRow sections, box pages and ESPN leagues have no sample and fail; the others still list.
        val games = schedule()
        // VipRow's NRL game with RugbyBox's and DaddyLive's, plus StreamFree's channel DaddyLive names while it is live.
        assertEquals(setOf(VIPROW, RUGBYBOX, DADDYLIVE, STREAMFREE), games.single { it.id == "viprow:101" }.refs.map { it.source }.toSet())
        // A SportBox backup only joins a game another source lists.
        assertTrue(games.any { g -> g.refs.map { it.source }.toSet() == setOf(DADDYLIVE, BOXNET) })
        for (p in listOf("mmabox:", "cricwatch:", "buffstreams:", "streamfree:", "fta:")) assertTrue(p, games.any { it.id.startsWith(p) })
    }

    @Test fun dayAndTimeWindows() {
        val games = schedule()
        // Over, more than a week ahead (VipRow) or on a day more than two days off (DaddyLive): left out.
        assertTrue(games.none { it.id == "viprow:103" || it.start > now.plusSeconds(2 * 86_400) })
        // RugbyBox moves a card three days stale onto today; free-to-air stitches a repeat airing into the game.
        assertTrue(Duration.between(runBlocking { RugbyBox.schedule(now) }.single().start, now).abs() < Duration.ofMinutes(5))
        val afl = games.single { it.id.startsWith("fta:") }
        assertEquals(Duration.ofMinutes(330), Duration.between(afl.start, afl.end))
        assertEquals(2, FreeToAir.link(afl.refs.single().url).airs.size)
    }

    @Test fun linksOfAGameFromEachSource() {
        assertEquals(setOf(VIPROW, RUGBYBOX, DADDYLIVE, STREAMFREE, BOXNET, MMABOX, CRICWATCH, BUFFSTREAMS, FTA),
            links(schedule()).map { it.source }.toSet())
    }

    @Test fun liveTvChannelsWithNowAndNext() {
        val channels = channels()
        assertTrue(listOf(FTA, DADDYLIVE, PLUTO, PLEX, SAMSUNG).all { s -> channels.any { it.source == s } })
        // cdnlivetv feeds back up the DaddyLive channels of the same number or name.
        assertEquals(CDNLIVE, channels.single { it.number == 503 }.backup?.source)
        fun guide(name: String, at: Instant) = channels.single { it.name == name }.let { it.now(at)?.title to it.next(at)?.title }
        assertEquals("AFL Classics" to "AFL: Swans v Giants", guide("7AFL", now))
        // By name from the channel guide; by guide id from the free guides.
        assertEquals("Sky Sports News" to "The Debate", guide("Sky Sports News UK", now))
        assertEquals("Now Showing" to "Up Next", guide("Plex Movies", now))
        assertEquals("Now Showing" to "Up Next", guide("Action Movies", now))
    }

    @Test fun resolvesEveryKindOfLinkToAPlaylist() {
        val channels = channels().let { it + it.mapNotNull(FtaChannel::backup) }.mapNotNull { vm.channelGame(it).second }
        val kinds = (links(schedule()) + channels).distinctBy { it.source }
        assertEquals(setOf(VIPROW, RUGBYBOX, MMABOX, CRICWATCH, BOXNET, DADDYLIVE, BUFFSTREAMS, STREAMFREE, FTA, CDNLIVE, PLUTO, PLEX, SAMSUNG),
            kinds.map { it.source }.toSet())
        for (l in kinds) StreamSession.resolver(l)().let { r -> assertTrue(l.url, Hls.text(r.url, r.headers).startsWith("#EXTM3U")) }
    }

    @Test fun espnGamesGetDaddyLiveChannelsAndCdnLiveVariants() {
        val game = runBlocking { CdnLive.addChannels(Espn.games(now), now) }.single()
        assertEquals(listOf(DADDYLIVE, CDNLIVE), game.refs.map { it.source })
    }

    @Test fun foreignChannelsAndStreamsAreLeftOut() = runBlocking {
        assertFalse(DaddyLive.catalogue().any { "Deportes" in it.name })
        val match = "https://rugbybox.me/nrl/storm-vs-broncos-stream"
        assertEquals(listOf("RugbyBox 1", "RugbyBox 2 (Spanish)"), RugbyBox.links(match).map { it.name })
        val game = Game("x", Sport.RUGBY_LEAGUE, "Storm", "Broncos", "NRL", now, now.plusSeconds(7200), listOf(SourceRef(RUGBYBOX, match)))
        assertEquals(listOf("RugbyBox 1"), Repository.links(game).map { it.name })
    }

    @Test fun networkNamesTagTheirCountryAlone() {
        assertEquals(listOf("US", "US", "US", "US"), listOf("FX", "FX HD", "The CW", "ION").map(ChannelTag::country))
    }

    @Test fun aFailingSourceLeavesTheOthersLinks() = runBlocking {
        val game = Game("y", Sport.RUGBY_LEAGUE, "Storm", "Broncos", "NRL", now, now.plusSeconds(7200),
            listOf(SourceRef(VIPROW, "https://viprow.im/sports/rugby/gone/999/"), SourceRef(DADDYLIVE, DaddyLive.channelRef("820", "Fox League AU"))))
        assertEquals(listOf(DADDYLIVE), Repository.links(game).map { it.source })
    }
}
