package tv.belvavio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import tv.belvavio.app.data.Cinemeta

// Shows a spinner of poster-row height while the row's titles are still loading.
@Composable
private fun LazyItemScope.MoviesHomeRowItem(row: Cinemeta.Row, first: Cinemeta.Row?, firstFocus: List<Cinemeta.Title>, movies: List<Cinemeta.Title>?, vm: AppViewModel, current: Screen.Movies) {
  if (movies == null) {
    // A 2:3 poster is 1.5 times its width tall, so the spinner holds about the loaded row's height
    // and the layout does not jump when titles arrive.
    Box(Modifier.height(posterWidth() * 1.5f + 44.dp), contentAlignment = Alignment.CenterStart) {
      CircularProgressIndicator(Modifier.padding(start = 8.dp).size(24.dp), color = GS.blue, strokeWidth = 3.dp)
    }
  } else {
    PosterRow(vm, current, row.label, movies, focusFirst = row == first && firstFocus.isEmpty())
  }
}

/** Horizontal row of poster cards for one catalog row. */
@Composable
private fun PosterRow(vm: AppViewModel, screen: Screen, key: String, titles: List<Cinemeta.Title>, focusFirst: Boolean) {
  val state = screen.list(key)
  LazyRow(state = state, contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
    // Keying by id keeps each card's remembered FocusRequester attached to its title when the list
    // changes; duplicate ids make LazyRow throw.
    items(titles, key = { it.id }) { m ->
      val requester = remember { FocusRequester() }
      // Only the first title of the first row grabs focus, and only when the view model has no
      // pending detail focus for this row key, so a row being returned to keeps its own focus.
      if (focusFirst && m == titles.first() && vm.pendingDetailFocusRowKey != key) {
        // Keyed on Unit, the request runs once each time this item enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) { requester.requestFocus() }
      }
      PosterCard(m, onClick = { vm.openDetail(m) }, modifier = Modifier.focusRequester(requester))
    }
  }
}

@Composable
internal fun PosterCard(t: Cinemeta.Title, onClick: () -> Unit, modifier: Modifier = Modifier) {
  FocusCard(onClick = onClick, modifier = modifier, glowColor = GS.card) { focused ->
    Box(Modifier.width(posterWidth()).aspectRatio(2f / 3f), contentAlignment = Alignment.BottomStart) {
      val poster = t.poster
      if (poster != null) {
        AsyncImage(
          model = poster,
          contentDescription = null,
          contentScale = ContentScale.Crop,
          modifier = Modifier.fillMaxSize(),
        )
      } else {
        Box(
          Modifier.fillMaxSize().background(GS.card),
          contentAlignment = Alignment.Center,
        ) {
          Text(t.name.take(1), color = Color.White.copy(alpha = 0.4f), fontSize = 30.sp, fontWeight = FontWeight.Bold)
        }
      }
      // The gradient darkens only the lower half, keeping the white text readable over bright
      // posters.
      Box(
        Modifier.fillMaxSize().background(
          Brush.verticalGradient(0.5f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.72f))
        )
      )
      Column(Modifier.padding(8.dp).fillMaxWidth()) {
        Text(
          t.name,
          color = Color.White,
          fontSize = 14.sp,
          fontWeight = FontWeight.SemiBold,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis,
        )
        if (t.year.isNotEmpty() || t.genre.isNotEmpty()) {
          Text(
            listOf(t.year, t.genre).filter { it.isNotEmpty() }.joinToString(" • "),
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 12.sp,
            maxLines = 1,
          )
        }
      }
      // The highlight is drawn last so it covers both the image and the text.
      if (focused) Box(Modifier.matchParentSize().background(Color.White.copy(alpha = 0.3f)))
    }
  }
}
