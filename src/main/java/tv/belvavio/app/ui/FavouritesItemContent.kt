/*
 * Draws one favourites entry: the name at the given index as a close-icon button whose click
 * toggles following that name.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class FavouritesItemContent(
    private val items: List<String>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val name = items[index]
        GsButton(name, { vm.toggleFollow(name) }, icon = GsIcons.close)
    }
}
