/*
 * Draws the category at a list index as a card that opens that category through the view model
 * when clicked, and remembers focus on the screen under a key built from the category name.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.belvavio.app.data.Twitch

internal class TwitchCategoryItem(
    private val items: List<Twitch.Category>,
    private val vm: AppViewModel,
    private val screen: Screen.Twitch,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // The handler is remembered per view model and category, so it is rebuilt only when one of
        // them changes.
        val open = remember(vm, category) { TwitchScreenOpenCategory(vm, category) }
        val compact = LocalCompact.current
        CategoryCard(
            category,
            open,
            Modifier.width(if (compact) 96.dp else 112.dp).focusMemory(
                screen,
                "cat:${category.name}",
            ),
        )
    }
}
