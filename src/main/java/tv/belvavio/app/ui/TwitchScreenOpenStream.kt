/*
 * Callback that opens the channel page for one stream and passes the stream along with its login
 * and name.
 */
package tv.belvavio.app.ui

import tv.belvavio.app.data.Twitch

internal class TwitchScreenOpenStream(
    private val vm: AppViewModel,
    private val s: Twitch.Stream,
) : () -> Unit {
    override fun invoke() {
        vm.openTwitchChannel(s.login, s.name, s)
    }
}
