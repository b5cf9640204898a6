/*
 * Tests live playback and Live TV with its own harness instead of AppTest: it registers a
 * pass-through shadow H.264 decoder, launches MainActivity and sets the access state to Ok. Its
 * until advances two clocks separately: the main looper, which drives the players, and the Compose
 * clock, which drives the screen's timers. This lets a test run players faster than real time or
 * push timers ahead. Stream trouble is staged through stubs.alt switches that stall segment paths,
 * and requests are counted through stubs.count properties that playGame zeroes once playback
 * starts.
 */
package tv.belvavio.app.ui

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.requestFocus
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.PlayerView
import java.time.Duration
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import stubs.StandIn
import tv.belvavio.app.MainActivity
import tv.belvavio.app.model.Game
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.SourceRef
import tv.belvavio.app.model.Sport
import tv.belvavio.app.net.RemoteConfig
import tv.belvavio.app.net.Reports
import tv.belvavio.app.sources.FtaChannel

/** The live player and Live TV (issue 7), from MainActivity against the stand-in server, behind the access gate. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class PlayerTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: AppViewModel

    @Before
    fun open() {
        // The video decoder is a device: a pass-through shadow codec stands in for H.264.
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MimeTypes.VIDEO_H264) })
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
            .setProfileLevels(listOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedBaseline, CodecProfileLevel.AVCProfileHigh)
                .map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel41 } }.toTypedArray()).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stand-in.avc").setCapabilities(caps).build())
        // The decoder copies each input buffer to its output unchanged, so the player can decode
        // without real video.
        ShadowMediaCodec.addDecoder("stand-in.avc", ShadowMediaCodec.CodecConfig(100_000, 100_000) { i, o -> o.put(i) })
        MediaCodecUtil.clearDecoderInfoCache() // an earlier test in this JVM may have found no decoder
        StandIn.start()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        // Waits out the gate's check, then lets the app in whatever the result.
        until { vm.access != AccessState.Checking }
        vm.access = AccessState.Ok
    }

    @After
    fun close() = scenario.close()

    /**
     * Runs the main looper (the players' clock) at [speed] times real time, and the compose clock (the
     * slots' loops) by [clock] per step (else with the players), until [done], for at most [ms] of real time.
     */
    private fun until(ms: Long = 60_000, speed: Long = 1, clock: Long? = null, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        while (!done()) {
            val now = System.currentTimeMillis()
            check(now < end) { "timed out on ${vm.screen}" }
            // Each step advances the looper by the real time since the last step, held to 20 to
            // 500 ms, times speed: 100 ms elapsed at speed 2 advances it 200 ms.
            val step = (now - last).coerceIn(20, 500) * speed
            last = now
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            // A null clock keeps Compose in step with the looper; 0 holds Compose time still while
            // the players run.
            rule.mainClock.advanceTimeBy(clock ?: step) // composition effects run on the test rule's clock
            Thread.sleep(20)
        }
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun sees(text: String) = until { shown(text) }

    private fun click(text: String) {
        sees(text)
        // sees matches substrings but the click matches whole text, so the text must be a node's
        // full label.
        rule.onAllNodesWithText(text).onFirst().performClick()
    }

    private fun key(code: Int) = scenario.onActivity { a ->
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { a.dispatchKeyEvent(KeyEvent(it, code)) }
    }

    /**
     * A football game that began ten minutes ago and ends in an hour, so it is under way; its id
     * joins the link URLs, giving each set of refs its own game.
     */
    private fun game(vararg refs: SourceRef) = Instant.now().let {
        Game("t:" + refs.joinToString { it.url }, Sport.FOOTBALL, "Home", "Away", "Cup", it.minusSeconds(600), it.plusSeconds(3600), refs.toList())
    }

    /** The phases the player shows, in order, until it plays or fails. */
    private fun phases() = LinkedHashSet<String>().also { seen ->
        until { vm.screen is Screen.Player && (listOf("Finding links", "Trying", "Couldn't").firstOrNull(::shown) ?: "Playing").also { seen += it } !in listOf("Finding links", "Trying") }
    }.toList()

    @Test
    fun playsAGameFromItsPage() {
        System.setProperty("stubs.alt.viprow.im/slow", "slow") // the links take a while to find
        vm.go(Screen.GamePage(game(SourceRef(Source.VIPROW, "https://viprow.im/slow/1/"), SourceRef(Source.FTA, "https://i.mjh.nz/hls/master.m3u8#Seven")), "live"))
        click("Play")
        // All three phases show, the slow first link holding Finding links on screen long enough
        // to be seen.
        assertEquals(listOf("Finding links", "Trying", "Playing"), phases())
        System.clearProperty("stubs.alt.viprow.im/slow")
    }

    @Test
    fun watchesATwitchChannel() {
        vm.go(Screen.Twitch())
        click("SpeedLap")
        click("Watch")
        assertEquals(listOf("Trying", "Playing"), phases())
    }

    @Test
    fun noLinksFailsWithTheMessageAndReports() {
        // Waits for the remote config's report topic before failing a play.
        until { RemoteConfig.reportsTopic != null }
        // Reports allows one report per ten minutes app-wide; an earlier test in this JVM may have sent one.
        Reports::class.java.getDeclaredField("lastAt").apply { isAccessible = true }.setLong(null, 0L)
        // A game with no refs, so there is nothing to try.
        vm.go(Screen.GamePage(game(), "live"))
        click("Play")
        sees(NO_LINKS)
        until { System.getProperty("stubs.ntfy.last")?.contains("Couldn't play: Home v Away") == true }
    }

    @Test
    fun upAndDownZapBetweenTheChannelsPassed() {
        val list = (1..3).map { FtaChannel("c$it", it, "Channel $it", "AU", emptySet(), null, "https://i.mjh.nz/hls/master.m3u8", emptyList()) }
        vm.playChannel(list, list[0])
        sees("Channel 1")
        key(KeyEvent.KEYCODE_DPAD_UP)
        // Up steps forward; Down steps back and wraps, so from 1 two presses go to 0 and then 2.
        until { (vm.screen as Screen.Player).channelIndex == 1 }
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        until { (vm.screen as Screen.Player).channelIndex == 2 }
    }

    @Test
    fun liveTvFiltersStarsAndPlaysAChannel() {
        vm.go(Screen.FreeToAir())
        until { !vm.ftaChannels.isNullOrEmpty() }
        val au = vm.ftaChannels!!.filter { it.country == "AU" }
        // An AU channel with a current and next programme, and a category that some AU channel
        // lacks, so filtering by it shrinks the count.
        val ch = au.first { it.now(Instant.now()) != null && it.next(Instant.now()) != null }
        val cat = ch.categories.first { c -> au.any { c !in it.categories } }
        val shown = au.filter { cat in it.categories }
        sees("${au.size} channels")
        sees("Now: ${ch.now(Instant.now())!!.title}")
        click(cat.title)
        sees("${shown.size} channels")
        // Down and Menu are pressed again until one of the filtered channels is starred.
        until { key(KeyEvent.KEYCODE_DPAD_DOWN); key(KeyEvent.KEYCODE_MENU); shown.any { vm.isChannelFav(it.slug) } } // Menu on the tile that takes focus
        click(ch.name)
        // Playing from the filtered list hands the player exactly the filtered channels to zap
        // through.
        until { (vm.screen as? Screen.Player)?.channels == shown }
    }

    /** The players on screen, in panel order. */
    private fun views() = ArrayList<PlayerView>().also { l -> scenario.onActivity { l += it.window.decorView.playerViews() } }

    private fun players() = views().map { it.player as ExoPlayer }

    /** Runs [block] while the stand-in serves none of the segments under [at]. */
    private fun stall(at: List<String>, block: () -> Unit) {
        at.forEach { System.setProperty("stubs.alt.$it", "down") }
        // The finally clears the switches even if the block fails, so segments are served again
        // afterwards.
        try { block() } finally { at.forEach { System.clearProperty("stubs.alt.$it") } }
    }

    /** Requests the stand-in saw for [at] since [playGame] played. */
    private fun seen(at: String) = System.getProperty("stubs.count.$at")!!.toInt()

    /** Plays the game of [refs] from its page, then counts the first link's resolves and the second's playlist. */
    private fun playGame(vararg refs: SourceRef) {
        vm.go(Screen.GamePage(game(*refs), "live"))
        click("Play")
        assertEquals("Playing", phases().last())
        // Counters start at 0 only after playback, so seen counts later requests: the first link's
        // re-resolves and the second link's playlist.
        listOf(RB1, CW).forEach { System.setProperty("stubs.count.$it", "0") }
    }

    @Test
    fun aStalledStreamIsRefreshedThenSwitched() {
        playGame(RB, CRICWATCH)
        stall(RB_SEGMENTS) {
            // Players at twice real time and 1 s of Compose time per step carry the stall past the
            // watchdog's wait until a refresh shows.
            until(speed = 2, clock = 1_000) { shown("Refreshing the stream") }
            until { seen(RB1) > 0 } // re-resolved
            // The refresh re-resolves the first link without touching the second.
            assertEquals(0, seen(CW))
            // A stall that outlasts the refresh moves on to the next link.
            until(clock = 1_000) { shown("Trying another link") }
        }
        // Once the stall lifts, the second link's playlist is requested and plays.
        until { seen(CW) > 0 }
        assertEquals("Playing", phases().last())
    }

    @Test
    fun afterThreeFreezesOkTakesAnotherLink() {
        playGame(RB, CRICWATCH)
        val p = players().single()
        repeat(3) {
            // Each freeze stalls segments until the player buffers.
            stall(RB_SEGMENTS) { until(speed = 2) { p.playbackState == Player.STATE_BUFFERING } }
            rule.mainClock.advanceTimeBy(1_000) // the watchdog sees it
            // Compose time stays still while the player gets back to ready.
            until(clock = 0) { p.playbackState == Player.STATE_READY }
        }
        // After the third freeze the app offers another link; Center accepts it.
        sees("This stream keeps freezing")
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        until { seen(CW) > 0 }
        assertEquals("Playing", phases().last())
    }

    @Test
    fun casthillTokensAreRefreshedOnTheirTimer() {
        playGame(RB)
        // 5 s of Compose time per step reaches the refresh timer quickly; a resolve with no
        // refresh banner shows the timer, not a stall, caused it.
        until(clock = 5_000) { seen(RB1) > 0 } // every 210 s
        assertFalse(shown("Refreshing the stream"))
    }

    @Test
    fun splitScreenSoundPlayPauseLayoutsAndQuality() {
        vm.go(Screen.Twitch())
        click("SpeedLap")
        click("Watch")
        assertEquals("Playing", phases().last())
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        click("Watch a second stream")
        until { !vm.ftaChannels.isNullOrEmpty() }
        // The first free-to-air channel's label, number and name split by two spaces; the list is
        // scrolled to it before the click.
        val ch = vm.ftaChannels!!.first().let { "${it.number}  ${it.name}" }
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(ch))
        click(ch)
        until { players().size == 2 && players().all { it.playbackState == Player.STATE_READY } }
        val (a, b) = players()
        val vol = { listOf(a.volume, b.volume) }
        // Only the first panel has sound at first; Right moves it to the second panel and Left
        // moves it back.
        assertEquals(listOf(1f, 0f), vol())
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        sees("Sound: ${vm.ftaChannels!!.first().name}")
        assertEquals(listOf(0f, 1f), vol())
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        until { vol() == listOf(1f, 0f) }
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // Play/pause acts on both panels at once.
        until { !a.playWhenReady && !b.playWhenReady }
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        until { a.playWhenReady && b.playWhenReady }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        click("Picture in picture")
        // Picture in picture leaves the second panel under half the first's width; side by side
        // makes them equal.
        until { views().let { it[1].width < it[0].width / 2 } }
        click("Side by side")
        until { views().let { it[1].width == it[0].width } }
        click("Close second stream")
        until { players().size == 1 }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        click("Quality")
        assertTrue(listOf("Auto", "720p", "360p").all(::shown))
        click("360p")
        until { a.trackSelectionParameters.overrides.values.any { it.mediaTrackGroup.getFormat(it.trackIndices[0]).height == 360 } }
    }

    @Test
    fun leavingThePlayerEndsPlayback() {
        vm.go(Screen.Twitch())
        click("SpeedLap")
        click("Watch")
        phases()
        val p = players().single()
        key(KeyEvent.KEYCODE_BACK)
        // Back both releases the player and leaves the player screen.
        until { p.isReleased && vm.screen !is Screen.Player }
    }

    @Test
    fun liveTvOtherCountriesAndFavourites() {
        vm.go(Screen.FreeToAir())
        until { !vm.ftaChannels.isNullOrEmpty() }
        vm.favouriteChannels().forEach { vm.toggleChannelFav(it.slug) } // an earlier test in this JVM may have starred one
        val other = vm.ftaChannels!!.filter { countryLabel(it.country) == "Other" }
        click("Other")
        sees("${other.size} channels")
        val favourites = { rule.onAllNodesWithText("Favourites").onLast().performClick() } // the tab, not the menu's
        favourites()
        sees("No favourites yet")
        click("Other")
        sees(other[0].name)
        rule.onAllNodesWithText(other[0].name).onFirst().requestFocus()
        // Menu on the focused first Other channel stars it, so Favourites then counts one channel.
        key(KeyEvent.KEYCODE_MENU)
        favourites()
        sees("1 channels")
    }

    private companion object {
        /**
         * Two links in this order: playGame counts RB1, the first link's resolve page, and CW, the
         * second link's playlist.
         */
        val RB = SourceRef(Source.RUGBYBOX, "https://rugbybox.me/nrl/storm-vs-broncos-stream")
        val CRICWATCH = SourceRef(Source.CRICWATCH, "https://cricwatch.io/t20/india-vs-australia-stream")
        const val RB1 = "rugbybox.me/nrl/storm-vs-broncos/stream-1"
        const val CW = "cricwatch.io/hls/720.m3u8" // played (its session may be warm already)
        /**
         * Segment paths of both renditions, so a stall starves every quality.
         */
        val RB_SEGMENTS = listOf(360, 720).map { "rugbybox.me/hls/$it/" }
    }
}
