/*
 * Renders one category button in a lazy list of free-to-air categories. It reads the category at
 * the given index, marks it active when it equals the selected category, and gives it a
 * focus-memory modifier tagged with the category name.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import tv.belvavio.app.sources.ChCategory

class FreeToAirCategoryItem(
    private val items: List<ChCategory>,
    private val selectedCategory: ChCategory?,
    private val screen: Screen.FreeToAir,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val title = items[index].title
        val selected = selectedCategory == items[index]
        val catMod = focusMemory(
            modifier = Modifier,
            screen = screen,
            tag = "g-${items[index].name}",
            defaultFocus = selectedCategory == items[index],
        )
        // The click action is remembered per screen and category ordinal, so recomposition reuses
        // one action object for each category.
        GsButton(
            title,
            onClick = remember(screen, items[index].ordinal) { SetCategoryAction(screen, items[index]) },
            modifier = catMod,
            active = selected,
        )
    }
}
