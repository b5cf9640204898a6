/*
 * Turns a per-channel content-type function into a lookup by list index.
 */
package tv.belvavio.app.ui

import tv.belvavio.app.sources.FtaChannel

class ChannelContentTypeAt(private val contentType: (FtaChannel) -> Any?, private val items: List<FtaChannel>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
