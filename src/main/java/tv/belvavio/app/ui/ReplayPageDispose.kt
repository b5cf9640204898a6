/*
 * Effect disposal handle whose dispose calls the view model's disposeReplayPage with the stored
 * page.
 */
package tv.belvavio.app.ui

import androidx.compose.runtime.DisposableEffectResult

private class ReplayPageDispose (private val vm: AppViewModel, private val page: Screen.ReplayPage) : DisposableEffectResult {
                override fun dispose() {
                    vm.disposeReplayPage(page)
                }
            }
