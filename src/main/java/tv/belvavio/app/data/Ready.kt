/*
 * Pairs a URL with a filename and its byte count.
 */
package tv.belvavio.app.data

data class Ready(val url: String, val filename: String, val bytes: Long)
