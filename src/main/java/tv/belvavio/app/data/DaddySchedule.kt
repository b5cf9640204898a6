package tv.belvavio.app.data

import java.time.Instant

import tv.belvavio.app.model.Game
import tv.belvavio.app.sources.DaddyLive

/** Per-source schedule fetch. Same `runCatching` guard as [buffSchedule]. */
suspend fun daddySchedule(now: Instant): List<Game> =
    runCatching { DaddyLive.schedule(now) }.getOrDefault(emptyList())
