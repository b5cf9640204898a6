package tv.belvavio.app.ui

import tv.belvavio.app.data.Cinemeta

// Opens the given title when its poster is clicked.
internal class OpenTitleAction(
    private val vm: AppViewModel,
    private val t: Cinemeta.Title,
) : () -> Unit {
    /**
     * Delegates to vm with the title captured at construction.
     */
    override fun invoke() {
        vm.openTitle(t)
    }
}
