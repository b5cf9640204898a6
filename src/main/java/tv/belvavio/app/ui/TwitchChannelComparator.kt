package tv.belvavio.app.ui

import tv.belvavio.app.data.Twitch

// Live channels first, each group in the order of the followed logins.
class TwitchChannelComparator(private val model: AppViewModel) : Comparator<Twitch.Channel> {
    override fun compare(a: Twitch.Channel, b: Twitch.Channel): Int {
        // Offline keys start at 1000, so live channels sort first when there are fewer than 1000
        // logins.
        fun key(c: Twitch.Channel) =
            if (c.live != null) model.twitchLogins.indexOf(c.login)
            else 1000 + model.twitchLogins.indexOf(c.login)
        return compareValues(key(a), key(b))
    }
}
