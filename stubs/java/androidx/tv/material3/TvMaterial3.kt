// Stand-in for androidx.tv:tv-material (androidx.tv.material3), which no registry here serves.
// Only the members the app calls, with the same names and parameters, built on Compose
// foundation: a clickable surface and card that change colour, border and scale on focus.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** A border drawn around a focused surface. */
class Border(val border: BorderStroke)

/** Shape of a clickable surface or card, the same in every state. */
class ClickableSurfaceShape internal constructor(val shape: Shape)

/** Container and content colours, resting and focused. */
class ClickableSurfaceColors internal constructor(
    val containerColor: Color, val contentColor: Color,
    val focusedContainerColor: Color, val focusedContentColor: Color,
)

/** Border, resting (none) and focused. */
class ClickableSurfaceBorder internal constructor(val focusedBorder: Border?)

/** Scale, resting and focused. */
class ClickableSurfaceScale internal constructor(val scale: Float, val focusedScale: Float)

object ClickableSurfaceDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp)) = ClickableSurfaceShape(shape)
    /**
     * These defaults are fixed colours, where the library takes its defaults from MaterialTheme's
     * colour scheme. Surface below also passes a fixed scale of 1, while the library's surface
     * grows on focus by default.
     */
    fun colors(
        containerColor: Color = Color.Transparent, contentColor: Color = Color.White,
        focusedContainerColor: Color = Color.White, focusedContentColor: Color = Color.Black,
    ) = ClickableSurfaceColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)
    fun border(focusedBorder: Border? = null) = ClickableSurfaceBorder(focusedBorder)
}

typealias CardShape = ClickableSurfaceShape
typealias CardColors = ClickableSurfaceColors
typealias CardBorder = ClickableSurfaceBorder
typealias CardScale = ClickableSurfaceScale

object CardDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp)) = CardShape(shape)
    fun colors(
        containerColor: Color = Color.DarkGray, contentColor: Color = Color.White,
        focusedContainerColor: Color = Color.DarkGray, focusedContentColor: Color = Color.White,
    ) = CardColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)
    fun border(focusedBorder: Border? = null) = CardBorder(focusedBorder)
    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f) = CardScale(scale, focusedScale)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FocusBox(
    onClick: () -> Unit, onLongClick: (() -> Unit)?, modifier: Modifier, shape: ClickableSurfaceShape,
    colors: ClickableSurfaceColors, border: ClickableSurfaceBorder, scale: ClickableSurfaceScale,
    content: @Composable () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val focusedBorder = border.focusedBorder
    // Only focus changes the look here; the library's surfaces also have pressed and disabled
    // looks and a glow.
    Box(
        modifier
            .scale(if (focused) scale.focusedScale else scale.scale)
            .clip(shape.shape)
            .background(if (focused) colors.focusedContainerColor else colors.containerColor, shape.shape)
            .then(if (focused && focusedBorder != null) Modifier.border(focusedBorder.border, shape.shape) else Modifier)
            .combinedClickable(interactionSource = interaction, indication = null, onLongClick = onLongClick, onClick = onClick)
    ) {
        CompositionLocalProvider(LocalContentColor provides if (focused) colors.focusedContentColor else colors.contentColor) {
            content()
        }
    }
}

/** A clickable surface: [content] in a box that takes the focused colours and border on focus. */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    content: @Composable BoxScope.() -> Unit,
) = FocusBox(onClick, null, modifier, shape, colors, border, ClickableSurfaceScale(1f, 1f)) { Box { content() } }

/** A clickable card: [content] in a column, with a long-click action. */
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    shape: CardShape = CardDefaults.shape(),
    colors: CardColors = CardDefaults.colors(),
    scale: CardScale = CardDefaults.scale(),
    border: CardBorder = CardDefaults.border(),
    content: @Composable ColumnScope.() -> Unit,
) = FocusBox(onClick, onLongClick, modifier, shape, colors, border, scale) { Column { content() } }
