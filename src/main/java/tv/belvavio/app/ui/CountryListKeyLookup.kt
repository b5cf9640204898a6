/*
 * Maps a country list index to the key of its item.
 */
package tv.belvavio.app.ui

internal class CountryListKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
