package tv.belvavio.app.net

import java.util.regex.Matcher

/**
 * One match [scan] reached, copied out of the shared Matcher when made, so it can be read after
 * the scan has moved on. Groups that did not take part read as "" in [groupValues], null in [groups].
 */
class Found(m: Matcher) : MatchResult {
  private val r = m.toMatchResult()

  override val range: IntRange get() = r.start() until r.end()
  override val value: String get() = r.group()
  override val groupValues: List<String> = List(r.groupCount() + 1) { r.group(it) ?: "" }
  override val groups: MatchGroupCollection = object : MatchGroupCollection, AbstractCollection<MatchGroup?>() {
    override val size get() = r.groupCount() + 1
    override fun iterator() = List(size) { get(it) }.iterator()
    override fun get(index: Int) = r.group(index)?.let { MatchGroup(it, r.start(index) until r.end(index)) }
  }

  /** [scan] walks on to the next match itself; a Found stands alone. */
  override fun next(): MatchResult? = null
}
