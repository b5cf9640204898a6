/*
 * Holds one process-wide silent flag; @Volatile makes writes visible across threads.
 */
package tv.belvavio.app.ui

object DebugFlags {
    @Volatile var silent = false
}
