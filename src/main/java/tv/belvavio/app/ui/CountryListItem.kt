package tv.belvavio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Content of one lazy list item, drawn for an index. */
internal interface LazyItemContent {
    @Composable
    fun LazyItemScope.Content(index: Int)
}

/** Country buttons; the selected country is the focus default and clears the category when picked. */
internal class CountryListItem(
    private val items: List<Any>,
    private val country: String?,
    private val screen: Screen.FreeToAir,
) : LazyItemContent {
    @Composable
    override fun LazyItemScope.Content(index: Int) {
        // Items must be country code strings, or the cast throws.
        val code = items[index] as String
        // The "c-" prefix keeps country focus keys apart from channel slugs on the same screen.
        GsButton(
            countryLabel(code),
            { screen.country = code; screen.category = null },
            Modifier.focusMemory(screen, "c-" + code, country == code),
            active = country == code,
        )
    }
}
