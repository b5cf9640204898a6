package tv.belvavio.app.data

import java.time.Instant

import tv.belvavio.app.model.Game
import tv.belvavio.app.sources.Espn

/** Games from [Espn.games]; an empty list if the fetch fails. */
suspend fun espnSchedule(now: Instant): List<Game> = runCatching { Espn.games(now) }.getOrDefault(emptyList())
