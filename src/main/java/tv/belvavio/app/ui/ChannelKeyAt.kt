/*
 * Turns a per-channel key function into a key lookup by list index.
 */
package tv.belvavio.app.ui

import tv.belvavio.app.sources.FtaChannel

class ChannelKeyAt(private val key: (FtaChannel) -> Any, private val items: List<FtaChannel>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
