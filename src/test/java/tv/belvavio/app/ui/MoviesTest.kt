package tv.belvavio.app.ui

import android.view.KeyEvent
import android.view.KeyEvent.*
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import android.media.MediaFormat
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import androidx.media3.exoplayer.ExoPlayer
import tv.belvavio.app.data.Cinemeta

@OptIn(ExperimentalTestApi::class)
/** Movies & TV Shows (issue 8), from MainActivity behind the access gate, against the stand-in. */
class MoviesTest : AppTest() {
    /** The device code on screen (the grouped user code), once one is. */
    fun code(): String {
        // Waits for a code, then checks it is on screen in groups of four, e.g. ABCD1234 shown as
        // ABCD 1234; the ungrouped code is returned.
        until("a device code") { (vm.debrid as? DebridState.Setup)?.code != null }
        return (vm.debrid as DebridState.Setup).code!!.userCode.also { sees(it.chunked(4).joinToString(" ")) }
    }

    /** Links the stand-in's account through the device-code flow and waits for the catalogue. */
    fun linked() {
        System.setProperty("stubs.torbox.approve", "1")
        sees("Harbour Lights")
    }

    @Test
    fun linkingShowsTheCodeAndPollsUntilLinked() = app {
        code()
        linked()
        assertTrue(vm.debrid is DebridState.Active)
        sees("POPULAR MOVIES")
    }

    @Test
    fun anExpiredCodeIsReplacedAndAnUnreachableServiceRetried() =
        app("alt.api.torbox.app/v1/api/user/auth/device/start" to "down", "torbox.expires" to "6") {
            sees("Couldn't reach TorBox")
            System.clearProperty("stubs.alt.api.torbox.app/v1/api/user/auth/device/start")
            val first = code()
            // A new non-null code different from the first proves the expired one was replaced.
            until("a new code") { (vm.debrid as? DebridState.Setup)?.code?.userCode.let { it != null && it != first } }
            code()
        }

    @Test
    fun leavingStopsTheLinkFlow() = app {
        code()
        vm.root(Screen.Home())
        // Leaving the section ends the polling job, which the view-model sets back to null.
        until("the link flow to stop") { vm.linkJob == null }
    }

    @Test
    fun anExpiredAccountChecksAgainOrUsesAnotherAccount() = app("torbox.plan" to "0") {
        linkedAccountState()
        sees("subscription has run out")
        System.setProperty("stubs.torbox.plan", "1")
        click("Check again", exact = true)
        sees("Harbour Lights")
        System.clearProperty("stubs.torbox.approve")
        vm.disconnectDebrid(); vm.checkDebrid()
        code()
    }

    /**
     * Waits for any settled state, not only Active, so the expired account's screen can be
     * reached.
     */
    private fun linkedAccountState() { System.setProperty("stubs.torbox.approve", "1"); until("a checked account") { vm.debrid !is DebridState.Setup && vm.debrid !is DebridState.Checking } }

    @Test
    fun offlineOffersTryAgain() = app {
        linked()
        System.setProperty("stubs.alt.api.torbox.app/v1/api/user/me", "down")
        // Changing roots and forcing a check re-queries the account while its endpoint is down.
        vm.root(Screen.Home()); vm.root(Screen.Movies()); vm.checkDebrid(force = true)
        sees("Couldn't reach TorBox")
        System.clearProperty("stubs.alt.api.torbox.app/v1/api/user/me")
        click("Try again")
        sees("Harbour Lights")
    }

    @Test
    fun homeShowsTheExpiryBannerAndTheShelfWithNewEpisodesFirst() = app("torbox.days" to "2") {
        val movie = Cinemeta.Title("tt0000101", Cinemeta.Kind.MOVIE, "Harbour Lights", "2024", null, null, null, null, emptyList(), null)
        val show = Cinemeta.Title("tt0000201", Cinemeta.Kind.SERIES, "Coastline", "2020-now", null, null, null, null, emptyList(), null)
        // The show's S1 E3 is saved at its full length, 2,700,000 of 2,700,000 ms, and the movie
        // at a tenth, 600,000 of 6,000,000.
        vm.progress.started(show, Cinemeta.Episode(1, 3, "Episode 3 of the tide", null, null, null))
        vm.progress.save("tt0000201:1:3", 2_700_000, 2_700_000)
        vm.progress.started(movie, null)
        vm.progress.save("tt0000101", 600_000, 6_000_000)
        linked()
        sees("Your TorBox subscription ends in 2 days.")
        sees("New season: S2 E1")
        // Ranking by whether a next episode has aired puts the show ahead of the movie.
        assertEquals("tt0000201", vm.progress.watching().sortedBy { if (vm.nextAired[it.title.id] != null) 0 else 1 }.first().title.id)
        // Menu on the focused shelf card opens its menu, whose Remove takes the title off the
        // shelf.
        rule.onNodeWithText("▶ Harbour Lights").requestFocus().performKeyInput { pressKey(Key.Menu) }
        click("Remove", exact = true)
        until("Harbour Lights off the shelf") { !shown("▶ Harbour Lights") }
    }

    @Test
    fun searchFindsTitlesKeepsRecentSearchesAndRetries() = app {
        linked()
        vm.go(Screen.MovieSearch())
        // Typing into the first text field searches, and the query is kept as a recent search.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("harbour")
        sees("Quiet Harbour")
        assertEquals(listOf("harbour"), vm.movieSearches)
        (vm.screen as Screen.MovieSearch).query = ""
        click("Clear")
        until("no recent searches") { vm.movieSearches.isEmpty() }
        // With the catalogue endpoint down a new query fails; Try again after it is restored finds
        // the title.
        System.setProperty("stubs.alt.v3-cinemeta.strem.io/catalog/", "down")
        (vm.screen as Screen.MovieSearch).query = "road"
        sees("Couldn't search")
        System.clearProperty("stubs.alt.v3-cinemeta.strem.io/catalog/")
        click("Try again")
        sees("The Long Road")
    }

    @Test
    fun titlePageShowsMovieButtonsAndShowSeasons() = app {
        linked()
        vm.progress.save("tt0000101", 300_000, 6_000_000)
        click("Harbour Lights", exact = true)
        sees("Resume from 5:00"); sees("Play from start"); sees("Versions")
        vm.back()
        click("Coastline", exact = true)
        sees("Specials"); sees("Season 2")
        click("Season 2")
        // An unaired episode only shows a message; New waters, S2 E1, opens its versions.
        click("Storm warning")
        sees("That episode hasn't aired yet.")
        click("New waters")
        until("the versions of S2 E1") { (vm.screen as? Screen.Sources)?.episode?.number == 1 }
    }

    @Test
    fun versionsPutReadyOnesFirstAndPlayTheFirstReady() = app {
        linked()
        val movie = vm.movieRows.values.flatten().first { it.id == "tt0000101" }
        vm.go(Screen.Sources(movie, null, 0L, autoPlay = false))
        sees("Ready")
        val s = vm.screen as Screen.Sources
        // Versions sort by readiness, here hashes beginning a, b, f; clicking BluRay, the third,
        // marks it NOT_READY.
        assertEquals(listOf("a", "b", "f"), s.versions!!.map { it.hash.take(1) })
        click("BluRay")
        sees("That version isn't ready on TorBox")
        assertEquals(VersionStatus.NOT_READY, s.status[s.versions!![2].hash])
        // watch plays the first ready version, whose hash begins with a.
        vm.back(); vm.watch(movie, null)
        until("the player") { opened.isNotEmpty() }
        assertEquals("a", opened[0].movie!!.version.hash.take(1))
    }

    @Test
    fun anUnlinkedServiceReturnsToMovies() = app {
        linked()
        val movie = vm.movieRows.values.flatten().first { it.id == "tt0000101" }
        // createtorrent answering as unlinked, with approval withdrawn, sends the app back to a
        // lone Movies screen and a new code.
        System.setProperty("stubs.alt.api.torbox.app/v1/api/torrents/createtorrent", "/unlinked.json")
        System.clearProperty("stubs.torbox.approve")
        vm.watch(movie, null)
        until("Movies again") { vm.screen is Screen.Movies && vm.stack.size == 1 }
        code()
    }

    @Test
    fun anEpisodePlaysFromItsStartSavesProgressAndGoesOnToTheNext() = app {
        linked()
        val show = vm.movieRows.values.flatten().first { it.id == "tt0000201" }
        // Starts S1 E3 at 2,000 ms; near its end Up next counts down to S2 E1.
        vm.watch(show, Cinemeta.Episode(1, 3, "Episode 3 of the tide", null, null, null), 2_000L)
        sees("UP NEXT · 9s"); sees("S2 E1 · New waters")
        key(KEYCODE_MEDIA_PAUSE) // paused, so the countdown (not the end) plays the next one
        until("the next episode's player") { opened.size >= 2 }
        // Each opened player's start and episode: S1 E3 from 2,000 ms, then S2 E1 from the start.
        assertEquals("2000 S1E3, 0 S2E1", opened.joinToString { "${it.startMs} S${it.movie!!.episode!!.season}E${it.movie!!.episode!!.number}" })
        until("S2 E1 played out") { vm.screen !is Screen.VodPlayer }
        // S2 E1 played to its end is watched; S1 E3, cut short by the countdown, is not, and the
        // show stays first on the shelf.
        assertTrue(vm.progress["tt0000201:2:1"]!!.watched && !vm.progress["tt0000201:1:3"]!!.watched)
        assertEquals("tt0000201", vm.progress.watching().first().title.id)
    }

    @Test
    fun aVersionThatWontPlayShowsTheErrorRetriesAndTriesAnother() = app("torbox.media" to "https://api.torbox.app/dl/gone.mkv") {
        linked()
        val movie = vm.movieRows.values.flatten().first { it.id == "tt0000101" }
        vm.watch(movie, null)
        sees("Couldn't play this version")
        // Zeroing the request counter lets a change prove Retry fetched the file again.
        System.setProperty("stubs.count.api.torbox.app/dl/gone.mkv", "0")
        click("Retry", exact = true)
        until("the version opened again") { System.getProperty("stubs.count.api.torbox.app/dl/gone.mkv") != "0" }
        sees("Couldn't play this version")
        click("Try another version", exact = true)
        until("the next version's player") { opened.size >= 2 }
        // Try another version goes from a to b and marks a FAILED on the versions screen, which is
        // second on the stack.
        assertEquals("a b", opened.joinToString(" ") { it.movie!!.version.hash.take(1) })
        assertEquals(VersionStatus.FAILED, (vm.stack[1] as Screen.Sources).status[opened[0].movie!!.version.hash])
    }

    /** Presses a remote key. */
    fun key(code: Int) = scenario.onActivity { a -> listOf(ACTION_DOWN, ACTION_UP).forEach { a.dispatchKeyEvent(KeyEvent(it, code)) } }
    /** Presses Back. */
    fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    /** Opens the player's options (Up shows the controls, Down opens them). */
    fun options() { key(KEYCODE_DPAD_UP); key(KEYCODE_DPAD_DOWN); sees("Start over") }
    /** The player on screen. */
    fun player(): ExoPlayer {
        var p: ExoPlayer? = null
        // Read on the main thread; single fails unless exactly one PlayerView is shown.
        scenario.onActivity { p = it.window.decorView.playerViews().single().player as ExoPlayer }
        return p!!
    }

    @Test
    fun aMovieResumesWhereItWasLeftSeeksAndSavesItsPlace() = app("torbox.film" to "long.mkv") {
        linked()
        // 150,000 of 200,000 ms saved, so the title page offers Resume from 2:30.
        vm.progress.save("tt0000101", 150_000, 200_000)
        click("Harbour Lights", exact = true)
        click("Resume from 2:30")
        sees("Carrying on from 2:30")
        until("the title on the shelf") { vm.progress.watching().any { it.title.id == "tt0000101" } }
        key(KEYCODE_DPAD_CENTER) // pause
        // Paused near 150 s, Left seeks back 10 s, so the position falls in 135 to 145 s, a margin
        // for playback before the pause landed.
        key(KEYCODE_DPAD_LEFT)
        until("10 s back") { player().currentPosition in 135_000..145_000 }
        // A save made while playing records a position below 145 s.
        until("a save while playing") { vm.progress["tt0000101"]!!.positionMs < 145_000 }
        key(KEYCODE_MEDIA_FAST_FORWARD)
        // Fast forward adds 30 s, so from about 140 s it reaches at least 165 s.
        until("30 s on") { player().currentPosition >= 165_000 }
        back(); back() // the controls, then the player
        until("a save on leaving") { vm.screen is Screen.Sources && vm.progress["tt0000101"]!!.positionMs >= 165_000 }
    }

    @Test
    fun theOptionsSwitchTracksStartOverOrGoBackToTheVersionsAndBackClosesThemFirst() = app("torbox.film" to "long.mkv") {
        // A device's AAC decoder, so the audio tracks can be chosen: a shadow codec giving 1024 silent samples a frame stands in.
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 8000, 1)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stand-in.aac").setCapabilities(caps).build())
        // Each input buffer is marked fully read and 2048 zero bytes go out, 1024 samples of 16
        // bits.
        ShadowMediaCodec.addDecoder("stand-in.aac", ShadowMediaCodec.CodecConfig(100_000, 100_000) { i, o -> i.position(i.limit()); o.put(ByteArray(2048)) })
        linked()
        click("Harbour Lights", exact = true)
        click("Play", exact = true)
        until("the player") { opened.isNotEmpty() }
        options(); click("Subtitles"); click("English")
        // Choices are read back from the player: a selected text group, then a selected audio
        // group whose first format is German, de.
        until("English subtitles") { player().currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected } }
        options(); click("Audio"); click("German")
        until("German audio") { player().currentTracks.groups.any { it.type == C.TRACK_TYPE_AUDIO && it.isSelected && it.getTrackFormat(0).language == "de" } }
        key(KEYCODE_MEDIA_FAST_FORWARD)
        // After fast forward past 25 s, Start over must bring it under 10 s.
        until("30 s on") { player().currentPosition >= 25_000 }
        options(); click("Start over")
        until("the start") { player().currentPosition < 10_000 }
        // Back with the options open closes them and leaves the player on screen.
        options(); back()
        until("the options closed") { !shown("Start over") }
        assertTrue(vm.screen is Screen.VodPlayer)
        options(); click("Other versions")
        until("the versions") { vm.screen is Screen.Sources }
    }

    @Test
    fun aReplayInPartsMovesToTheNextAndPreviousPart() = app(screen = Screen.Sports()) {
        // A two-part replay: Next part and Previous part step between parts and show which one is
        // playing.
        click("Replays"); click("NFL", exact = true)
        click("Bills v Jets"); click("ok.ru · 2 parts")
        until("the player") { opened.isNotEmpty() }
        options(); click("Next part")
        sees("Part 2 of 2")
        options(); click("Previous part")
        sees("Part 1 of 2")
    }

    @Test
    fun theRecapAndIntroAreSkippedFromTheCreditsLookup() = app("torbox.film" to "long.mkv") {
        linked()
        click("Coastline", exact = true); click("Season 2"); click("New waters")
        sees("Skip recap"); key(KEYCODE_MEDIA_PAUSE) // paused, so only the skips move it
        key(KEYCODE_DPAD_CENTER)
        until("past the recap") { player().currentPosition == 10_000L }
        sees("Skip intro"); key(KEYCODE_DPAD_CENTER)
        until("past the intro") { player().currentPosition == 70_000L }
    }
}
