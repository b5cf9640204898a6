package tv.belvavio.app.ui

import tv.belvavio.app.data.Twitch

/**
 * Channel cards use this instead of a stream handler, since an offline channel has no stream.
 */
internal class TwitchScreenOpenChannel(
    private val channel: Twitch.Channel,
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        // a live channel starts playback; an offline one opens its channel page
        val l = channel.live
        if (l != null) {
            vm.watchTwitch(channel.login, channel.name, l.category)
        } else {
            // Offline channels have no stream object, so null is passed.
            vm.openTwitchChannel(channel.login, channel.name, null)
        }
    }
}
