/*
 * Three-way support rating carried by each stream link, including unknown.
 */
package tv.belvavio.app.model

enum class LinkSupport { SUPPORTED, UNKNOWN, UNSUPPORTED }
