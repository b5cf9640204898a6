/*
 * Stand-in server switches (not part of the app): a test sets the system property
 * stubs.alt.<host><path prefix> to another document path of that host, to "down" (503) or to "slow"
 * (answered after 3 s), and clears it after; the longest matching prefix wins. E.g. stubs.alt.site.example/update.json=/update-new.json.
 */
package stubs

object Switches {
    /** The switched answer for [r], or null when no switch names it. */
    fun alt(r: Req): Res? {
        val at = r.host + r.path
        val key = System.getProperties().stringPropertyNames()
            .filter { it.startsWith("stubs.alt.") && at.startsWith(it.removePrefix("stubs.alt.")) }
            .maxByOrNull { it.length } ?: return null
        val v = System.getProperty(key) ?: return null
        return when (v) {
            "down" -> Res(503, "down", "text/plain")
            "slow" -> { Thread.sleep(3_000); null }
            else -> StandIn.file(r, v)
        }
    }
}
