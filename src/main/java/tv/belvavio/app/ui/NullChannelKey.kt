/*
 * Maps every channel to null, which fits ChannelContentTypeAt's nullable content type.
 */
package tv.belvavio.app.ui

import tv.belvavio.app.sources.FtaChannel

object NullChannelKey : (FtaChannel) -> Any? {
    override fun invoke(channel: FtaChannel): Any? = null
}
