package tv.belvavio.app.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import org.junit.Assert.assertEquals
import org.junit.Test
import tv.belvavio.app.data.Twitch

/** The Twitch screens (issue 10), against the stand-in's GQL. */
class TwitchTest : AppTest() {
    /**
     * Top edge, in root coordinates, of the first node with this text; a smaller value is higher
     * on screen.
     */
    private fun top(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().first().boundsInRoot.top

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun homeListsYourChannelsLiveFirstThenLiveNowAndCategoriesAndMenuAsksToRemove() {
        // Toggling every current login unfollows it, and toggling the two new ones follows them,
        // so only nightowl and quietcoder remain.
        app(screen = Screen.Home()) {
            (vm.twitchLogins + listOf("nightowl", "quietcoder")).forEach(vm::toggleTwitchChannel)
            vm.root(Screen.Twitch())
            sees("YOUR CHANNELS"); sees("QuietCoder"); sees("NightOwl")
            // QuietCoder is expected to sit left of NightOwl even though it was added last, since
            // live channels come first.
            assert(rule.onAllNodesWithText("QuietCoder").fetchSemanticsNodes().first().boundsInRoot.left <
                rule.onAllNodesWithText("NightOwl").fetchSemanticsNodes().first().boundsInRoot.left)
            sees("Most watched"); sees("SpeedLap"); sees("iRacing")
            // The YOUR CHANNELS row is laid out above the Most watched row.
            assert(top("YOUR CHANNELS") < top("Most watched"))
            // A D-pad press brings focus into the screen; then NightOwl takes it and Menu is pressed.
            val owl = rule.onAllNodesWithText("NightOwl").onFirst()
            owl.performKeyInput { pressKey(Key.DirectionDown) }
            owl.requestFocus().performKeyInput { pressKey(Key.Menu) }
            sees("Remove NightOwl from your channels?")
            click("Remove", exact = true)
            // After the removal only quietcoder is still followed.
            until("NightOwl unfollowed") { vm.twitchLogins == listOf("quietcoder") }
        }
    }

    @Test
    fun categoryShowsItsStreamsOrTheEmptyText() {
        app(screen = Screen.TwitchCategory(Twitch.Category("Just Chatting", "Just Chatting", 0, null))) {
            sees("HarbourCam"); sees("PixelChef")
            vm.go(Screen.TwitchCategory(Twitch.Category("Chess", "Chess", 0, null)))
            sees("Nobody's streaming this in English right now.")
        }
    }

    @Test
    fun searchNeedsTwoLettersThenMatchesChannels() {
        app(screen = Screen.TwitchSearch()) {
            val field = rule.onAllNodes(hasSetTextAction()).onFirst()
            // One letter only shows the hint, with no search.
            field.performTextReplacement("h")
            sees("Type at least two letters")
            // "harbour" matches both Harbour channels, and "zzz" below matches none.
            field.performTextReplacement("harbour")
            sees("HarbourCam"); sees("HarbourMaster")
            field.performTextReplacement("zzz")
            sees("No channels match that.")
        }
    }

    @Test
    fun channelPageAddsRemovesAndWatches() {
        app(screen = Screen.Twitch()) {
            click("SpeedLap")
            click("Add to your channels")
            // Following is saved through the view model, so the test waits for twitchLogins to
            // change rather than for the button's text.
            until("speedlap followed") { "speedlap" in vm.twitchLogins }
            click("Remove from your channels")
            until("speedlap unfollowed") { "speedlap" !in vm.twitchLogins }
            click("Watch", exact = true)
            until("the player") { vm.screen is Screen.Player }
            // Watch opens a Player whose game.home is the channel's display name.
            assertEquals("SpeedLap", (vm.screen as Screen.Player).game.home)
        }
    }
}
