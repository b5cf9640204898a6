/*
 * Draws poster i of a lazy row at the shared poster width; a click opens that title through the
 * view model.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import tv.belvavio.app.data.Cinemeta

/** Content of one poster in a lazy row of titles. */
internal class PosterRowItemContent(
  private val items: List<Cinemeta.Title>,
  private val vm: AppViewModel,
  private val screen: Screen,
  private val key: String,
  private val focusFirst: Boolean,
  private val titles: List<Cinemeta.Title>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    val t = items[i]
    // The focus key joins the row key and the title id, e.g. row "popular" and id "x1" give
    // "popular:x1". The flag is true only when focusFirst is set and this is the very object first
    // in titles, compared by identity.
    PosterCard(
      t,
      onClick = { vm.openTitle(t) },
      modifier =
        Modifier.width(posterWidth())
          .focusMemory(
            screen,
            "$key:${t.id}",
            focusFirst && t === titles.first(),
          ),
    )
  }
}
