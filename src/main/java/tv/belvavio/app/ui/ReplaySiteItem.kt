/*
 * Draws one replay site as a GsButton labelled with its title, and clicking asks the view model to
 * pick that site for the screen. The button is marked active for the selected site and remembered
 * for focus under a key built from the site name.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import tv.belvavio.app.data.Replays

internal class ReplaySiteItem (private val items: List<Any?>, private val siteSelected: Replays.Site, private val screen: Screen.ReplayList, private val list: List<Any?>, private val vm: AppViewModel) {
                    @Composable
                    @Suppress("UNUSED_PARAMETER")
                    fun LazyItemScope.Item(index: Int, item: Any?) {
                        // Items must be Replays.Site, and both the active and initial-focus tests
                        // compare by reference, so only the very instance passed as siteSelected
                        // counts.
                        val site = item as Replays.Site
                        GsButton(
                            text = site.title,
                            onClick = { vm.pickReplaySite(screen, site) },
                            modifier = Modifier.focusMemory(
                                screen = screen,
                                key = "site-${site.name}",
                                // Only the selected site takes initial focus,
                                // and only when no replays are listed.
                                initial = (site === siteSelected) && list.isEmpty(),
                            ),
                            active = site === siteSelected,
                        )
                    }
                }
