package tv.belvavio.app.ui

import tv.belvavio.app.data.Replays

// A sport's replays, paged. `more` = append the given page to the rows already shown; otherwise the
// page replaces them. On error the previous list and end marker are kept and an error is recorded.
suspend fun AppViewModel.loadReplaysPage(site: Replays.Site, page: Int, more: Boolean) {
    try {
        val rows = Replays.list(site, page)
        // Without more, previous is empty, so the fetched page replaces the shown rows instead of
        // appending.
        val previous = if (more) replays[site].orEmpty() else emptyList()
        // Dedupe across pages by URL.
        val merged = (previous + rows).distinctBy { it.url }
        // An appended page that adds nothing new marks the end of the list.
        replaysEnd = if (more && merged.size == previous.size) replaysEnd + site else replaysEnd - site
        replays = replays + (site to merged)
        // The page number is recorded even when that page marked the end.
        replayPages[site] = page
        // Stamp freshness ONLY for a first-page fetch — `more` appends must not refresh the clock.
        if (!more) replaysAt[site] = System.currentTimeMillis()
    } catch (e: Exception) {
        replaysError = replaysError + (site to "Couldn't load the ${site.title} replays (${e.message}). Check the internet connection.")
    } finally {
        // Runs on success and failure alike, so the loading marker is always cleared.
        replaysLoading = null
    }
}
