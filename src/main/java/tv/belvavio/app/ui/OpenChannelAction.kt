/*
 * Binds one channel to a no-argument callback that opens it through the view model.
 */
package tv.belvavio.app.ui

import tv.belvavio.app.data.Twitch

internal class OpenChannelAction(
    private val vm: AppViewModel,
    private val channel: Twitch.Channel,
) : () -> Unit {
    override fun invoke() {
        vm.openTwitchChannel(channel.login, channel.name, channel.live)
    }
}
