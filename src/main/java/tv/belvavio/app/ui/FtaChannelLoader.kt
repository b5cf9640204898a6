package tv.belvavio.app.ui

import tv.belvavio.app.sources.ChannelGuide
import tv.belvavio.app.sources.FreeGuide
import tv.belvavio.app.sources.FreeToAir
import tv.belvavio.app.sources.FtaChannel

/**
 * Refreshes the free-to-air channel guide when it is missing or stale, and publishes the
 * channels again whenever anything was reloaded.
 */
internal class FtaChannelLoader(private val list: List<FtaChannel>, private val model: AppViewModel) {
    suspend fun load() {
        val uncached = ChannelGuide.cached().isEmpty()
        // Failures are swallowed so a failed guide fetch does not stop the free guide below from
        // being checked.
        if (uncached) runCatching { ChannelGuide.guide() }
        // This is checked separately, so a cached channel guide never skips a stale free guide.
        val stale = FreeGuide.stale(list)
        if (stale) runCatching { FreeGuide.load(list) }
        // Failed loads still count as a refresh, so the channels are republished either way
        if (uncached || stale) model.ftaChannels = FreeToAir.channels()
    }
}
