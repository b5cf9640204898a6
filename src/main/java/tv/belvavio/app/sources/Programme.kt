package tv.belvavio.app.sources

import java.time.Instant

/** One guide entry of a channel: when it starts and what it is called. */
data class Programme(val start: Instant, val title: String)
