package tv.belvavio.app.data

import java.time.Instant

import tv.belvavio.app.model.Game
import tv.belvavio.app.sources.VipRow

/** VIP-style league rows from [VipRow.schedule]. Like [boxSchedule],
 *  failures are not caught here. */
suspend fun vipSchedule(now: Instant): List<Game> = VipRow.schedule(now)
