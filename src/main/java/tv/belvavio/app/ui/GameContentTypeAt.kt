/*
 * Turns a per-game content-type function into a lookup by list index.
 */
package tv.belvavio.app.ui

import tv.belvavio.app.model.Game

class GameContentTypeAt(private val contentType: (Game) -> Any?, private val items: List<Game>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
