package tv.belvavio.app.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.belvavio.app.data.Replays

/** Replays (issue 9), from Sports → Replays behind the access gate, against the stand-in. */
class ReplaysTest : AppTest() {
    /** Opens the replays from the Sports page on [site]'s pill. */
    fun replays(site: String) {
        click("Replays")
        click(site, exact = true)
    }

    @Test
    fun listShowsSitePillsTilesAndOlderOnesUntilTheEnd() = app(screen = Screen.Sports()) {
        replays("NFL")
        listOf("AFLW", "MotoGP", "College football", "WNBA", "College basketball", "Boxing & UFC").forEach(::sees)
        sees("Bills v Jets"); sees("5 Sep 2026")
        click("Show older ones")
        sees("Bears v Lions")
        click("Show older ones")
        until("the end of the list") { Replays.Site.NFL in vm.replaysEnd }
        assertTrue(!shown("Show older ones"))
    }

    @Test
    fun aListThatFailsToLoadIsRetried() = app("alt.nfl-video.com/" to "down", screen = Screen.Sports()) {
        replays("NFL")
        sees("Couldn't load the NFL replays")
        System.clearProperty("stubs.alt.nfl-video.com/")
        click("Try again")
        sees("Pilots v Rangers")
    }

    @Test
    fun aHostedReplayPlaysItsFirstWorkingServerAndMarksTheOneThatDidnt() = app(screen = Screen.Sports()) {
        replays("NFL")
        click("Bills v Jets")
        sees("FULL GAME"); sees("HIGHLIGHTS")
        click("Play", exact = true)
        until("the player") { vm.screen is Screen.VodPlayer }
        assertEquals("https://ok.ru/hls/vod/master.m3u8", (vm.screen as Screen.VodPlayer).parts.single().url)
        vm.back()
        sees("Official · didn't work")
    }

    @Test
    fun aReplayResumesThePartAndSpotItWasLeftAt() = app(screen = Screen.Sports()) {
        replays("NFL")
        click("Bills v Jets")
        sees("HIGHLIGHTS")
        val page = vm.screen as Screen.ReplayPage
        val ok = page.videos!![0].servers.first { it.links.size == 2 }
        val key = vm.replayKey(page.replay, 0, ok)
        vm.progress.save("$key#0", 3_000_000, 3_000_000)
        vm.progress.save("$key#1", 90_000, 3_000_000)
        vm.back(); click("Bills v Jets")
        sees("Resume part 2 from 1:30")
        click("ok.ru · 2 parts")
        until("the player") { vm.screen is Screen.VodPlayer }
        val player = vm.screen as Screen.VodPlayer
        assertEquals(listOf(1, 90_000L, 2), listOf(player.startPart, player.startMs, player.parts.size))
    }

    @Test
    fun aTorrentReplayPlaysThroughTheDebridService() = app("torbox.approve" to "1", screen = Screen.Sports()) {
        vm.checkDebrid()
        until("a linked service") { vm.service.linked }
        replays("F1")
        click("Chinese Grand Prix")
        sees("Sky · 4.0 GB · not ready")
        click("Play", exact = true)
        until("the player") { vm.screen is Screen.VodPlayer }
        assertTrue((vm.screen as Screen.VodPlayer).parts.single().url.startsWith("https://api.torbox.app/dl/"))
    }
}
