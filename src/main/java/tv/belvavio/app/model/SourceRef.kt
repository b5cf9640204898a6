/*
 * Points a game at one URL on one stream source.
 */
package tv.belvavio.app.model

data class SourceRef(val source: Source, val url: String)
