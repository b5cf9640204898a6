package tv.belvavio.app.sources

import java.time.Instant

import tv.belvavio.app.model.Source

/** A free-to-air channel with its programme guide. */
data class FtaChannel(
  val slug: String,
  val number: Int,
  val name: String,
  val country: String,
  val categories: Set<ChCategory>,
  val logo: String?,
  val master: String,
  val programmes: List<Programme>,
  val source: Source = Source.FTA,
  val guideId: String? = null,
  val backup: FtaChannel? = null,
) {
  /**
   * Expects programmes sorted by start; a programme starting exactly at the given time counts as
   * now, never as next.
   */
  fun now(at: Instant): Programme? = programmes.lastOrNull { !it.start.isAfter(at) }
  fun next(at: Instant): Programme? = programmes.firstOrNull { it.start.isAfter(at) }
}
