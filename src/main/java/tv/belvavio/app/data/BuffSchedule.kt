package tv.belvavio.app.data

import java.time.Instant

import tv.belvavio.app.model.Game
import tv.belvavio.app.sources.BuffStreams

/** Per-source schedule fetch. Returns an empty list instead of throwing
 *  when [BuffStreams.schedule] fails. */
suspend fun buffSchedule(now: Instant): List<Game> =
    runCatching { BuffStreams.schedule(now) }.getOrDefault(emptyList())
