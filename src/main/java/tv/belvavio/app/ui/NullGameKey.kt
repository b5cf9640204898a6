/*
 * Maps every game to null, which fits GameContentTypeAt's nullable content type.
 */
package tv.belvavio.app.ui

import tv.belvavio.app.model.Game

object NullGameKey : (Game) -> Any? {
    override fun invoke(game: Game): Any? = null
}
