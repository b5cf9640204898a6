package tv.belvavio.app.ui

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.media3.common.MimeTypes
import java.time.Duration
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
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
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stand-in.avc").setCapabilities(caps).build())
        ShadowMediaCodec.addDecoder("stand-in.avc", ShadowMediaCodec.CodecConfig(100_000, 100_000) { i, o -> o.put(i) })
        StandIn.start()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        until { vm.access != AccessState.Checking }
        vm.access = AccessState.Ok
    }

    @After
    fun close() = scenario.close()

    /** Runs the main looper and its clock until [done], for at most [ms] of real time. */
    private fun until(ms: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out on ${vm.screen}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.mainClock.advanceTimeBy(50) // composition effects run on the test rule's clock
            Thread.sleep(20)
        }
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun sees(text: String) = until { shown(text) }

    private fun click(text: String) {
        sees(text)
        rule.onAllNodesWithText(text).onFirst().performClick()
    }

    private fun key(code: Int) = scenario.onActivity { a ->
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { a.dispatchKeyEvent(KeyEvent(it, code)) }
    }

    private fun game(vararg refs: SourceRef) = Instant.now().let {
        Game("t:${refs.size}", Sport.FOOTBALL, "Home", "Away", "Cup", it.minusSeconds(600), it.plusSeconds(3600), refs.toList())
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
        until { RemoteConfig.reportsTopic != null }
        // Reports allows one report per ten minutes app-wide; an earlier test in this JVM may have sent one.
        Reports::class.java.getDeclaredField("lastAt").apply { isAccessible = true }.setLong(null, 0L)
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
        val ch = au.first { it.now(Instant.now()) != null && it.next(Instant.now()) != null }
        val cat = ch.categories.first { c -> au.any { c !in it.categories } }
        val shown = au.filter { cat in it.categories }
        sees("${au.size} channels")
        sees("Now: ${ch.now(Instant.now())!!.title}")
        click(cat.title)
        sees("${shown.size} channels")
        until { key(KeyEvent.KEYCODE_DPAD_DOWN); key(KeyEvent.KEYCODE_MENU); shown.any { vm.isChannelFav(it.slug) } } // Menu on the tile that takes focus
        click(ch.name)
        until { (vm.screen as? Screen.Player)?.channels == shown }
    }
}
