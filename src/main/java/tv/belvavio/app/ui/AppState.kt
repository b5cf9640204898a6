package tv.belvavio.app.ui

/**
 * Count of automatic tries, a compile-time constant private to this file.
 */
private const val AUTO_TRIES = 3
