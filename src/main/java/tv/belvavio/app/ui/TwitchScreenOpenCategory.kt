/*
 * Callback that navigates to the category screen for one category through the view model's go.
 */
package tv.belvavio.app.ui

import tv.belvavio.app.data.Twitch

internal class TwitchScreenOpenCategory(
    private val vm: AppViewModel,
    private val category: Twitch.Category,
) : () -> Unit {
    override fun invoke() {
        vm.go(Screen.TwitchCategory(category))
    }
}
