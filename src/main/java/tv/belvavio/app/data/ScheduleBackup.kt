package tv.belvavio.app.data

import java.time.Instant

import tv.belvavio.app.model.Game
import tv.belvavio.app.sources.SportBox

/** A backup site's schedule as of [now], or empty on any failure. */
internal suspend fun fetchBackupSchedule(site: SportBox, now: Instant): List<Game> =
    runCatching { site.schedule(now) }.getOrDefault(emptyList())
