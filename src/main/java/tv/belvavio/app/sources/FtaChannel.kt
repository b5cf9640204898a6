/*
 * Builds a free-to-air channel from one JSON feed entry and reports which programme is airing or
 * comes next at a given instant. The guide is sorted by start time during parsing, and the now and
 * next lookups rely on that order.
 */
package tv.belvavio.app.sources

import java.time.Instant

import org.json.JSONObject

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
   * Gives the last programme starting at or before the instant, or null when the guide is empty or
   * every programme starts later.
   */
  fun now(at: Instant): Programme? = programmes.lastOrNull { !it.start.isAfter(at) }
  fun next(at: Instant): Programme? = programmes.firstOrNull { it.start.isAfter(at) }

  companion object {
    /** The channel of one feed entry for [pick], or null when the entry has no stream URL. */
    internal fun fromPick(pick: FreeToAir.Pick, obj: JSONObject): FtaChannel? {
      // An empty or missing stream field drops the whole entry.
      val master = obj.optString("mjh_master").ifEmpty { null } ?: return null
      val progs = obj.optJSONArray("programs")
      val programmes = progs?.let { a ->
        (0 until a.length()).mapNotNull { i ->
          val e = a.optJSONArray(i) ?: return@mapNotNull null
          Programme(start = Instant.ofEpochSecond(e.optLong(0)), title = e.optString(1))
        }.sortedBy { it.start }
      } ?: emptyList()
      // The pick's name takes precedence over the feed's name.
      return FtaChannel(
        slug = pick.slug, number = pick.number, name = pick.name ?: obj.optString("name"),
        country = "AU", categories = pick.categories,
        logo = obj.optString("logo").ifEmpty { null },
        master = master, programmes = programmes,
      )
    }
  }
}
