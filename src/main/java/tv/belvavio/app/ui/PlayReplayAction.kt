/*
 * Packs a page, index and server into a no-argument callback that asks the view model to play that
 * replay.
 */
package tv.belvavio.app.ui

import tv.belvavio.app.data.Replays

internal class PlayReplayAction (private val vm: AppViewModel, private val page: Screen.ReplayPage, private val index: Int, private val server: Replays.Server) : () -> Unit {
                override fun invoke() {
                    vm.playReplay(page, index, server)
                }
            }
