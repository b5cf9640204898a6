package tv.belvavio.app.data

import java.time.Instant

import tv.belvavio.app.model.Game
import tv.belvavio.app.sources.FreeToAir

/** Sport games from [FreeToAir.sportGames]; an empty list if the fetch
 *  fails, same as [espnSchedule]. */
suspend fun ftaSchedule(now: Instant): List<Game> =
    runCatching { FreeToAir.sportGames(now) }.getOrDefault(emptyList())
