package tv.belvavio.app.ui

import tv.belvavio.app.sources.ChCategory

/** Selects a channel category on the Free-to-Air screen. */
internal class SetCategoryAction(
    private val screen: Screen.FreeToAir,
    private val cat: ChCategory,
) : () -> Unit {
    /**
     * Sets only the category; the selected country stays as it is.
     */
    override fun invoke() {
        screen.category = cat
    }
}
