package tv.belvavio.app.ui

import tv.belvavio.app.model.Game

/** Indexed key lookup into the item list. */
class GameKeyAt(private val key: (Game) -> Any, private val items: List<Game>) :
    (Int) -> Any {
    /**
     * Index must be within items; the key comes from the item, not its position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
