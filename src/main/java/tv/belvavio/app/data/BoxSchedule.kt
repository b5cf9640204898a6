package tv.belvavio.app.data

import java.time.Instant

import tv.belvavio.app.model.Game
import tv.belvavio.app.sources.BoxSite

/** Schedule for a boxing site, taken straight from [BoxSite.schedule].
 *  Failures are not caught here. */
suspend fun boxSchedule(site: BoxSite, now: Instant): List<Game> = site.schedule(now)
