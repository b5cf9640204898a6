package tv.belvavio.app.data

import java.time.Instant

import tv.belvavio.app.sources.StreamFree

/** Fetch the StreamFree listing. Never throws — returns null if the
 *  fetch fails. */
suspend fun freeListing(now: Instant): StreamFree.Listing? =
    runCatching { StreamFree.listing(now) }.getOrNull()
