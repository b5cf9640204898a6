/*
 * Builds the app's line icons as Compose vectors from SVG path strings on a 24-by-24 viewport.
 * Every icon goes through icon(), which turns each path string into one white path, either stroked
 * with round caps and joins or filled. Circles are written as arc pairs by circle(). Each public
 * icon is lazy, so its vector is built on first access and then reused.
 */
package tv.belvavio.app.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

object GsIcons {
    /**
     * Each string in d becomes a separate path. Filled paths get a white fill and no stroke, and
     * outlined paths get a white stroke and no fill, so stroke width only affects outlined icons.
     */
    private fun icon(vararg d: String, filled: Boolean = false, stroke: Float = 2f): ImageVector {
        val b = ImageVector.Builder(
            defaultWidth = 24.dp, defaultHeight = 24.dp,
            viewportWidth = 24f, viewportHeight = 24f,
        )
        d.forEach { data ->
            b.addPath(
                pathData = addPathNodes(data),
                fill = if (filled) SolidColor(Color.White) else null,
                stroke = if (!filled) SolidColor(Color.White) else null,
                strokeLineWidth = stroke,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return b.build()
    }

    /**
     * Draws a full circle as two relative half arcs, starting at the leftmost point. For example,
     * circle(11f, 11f, 6.5f) gives "M4.5,11.0 a6.5,6.5 0 1,0 13.0,0 a6.5,6.5 0 1,0 -13.0,0".
     */
    private fun circle(cx: Float, cy: Float, r: Float) =
        "M${cx - r},${cy} a$r,$r 0 1,0 ${2 * r},0 a$r,$r 0 1,0 ${-2 * r},0"

    val search by lazy { icon(circle(11f, 11f, 6.5f), "M16 16l4.5 4.5") }
    val home by lazy { icon("M3 11l9-7 9 7v9a1 1 0 0 1-1 1h-5v-6H9v6H4a1 1 0 0 1-1-1z") }
    val live by lazy { icon(circle(12f, 12f, 2.5f), "M7.8 7.8a6 6 0 0 0 0 8.4M16.2 7.8a6 6 0 0 1 0 8.4M4.9 4.9a10 10 0 0 0 0 14.2M19.1 4.9a10 10 0 0 1 0 14.2") }
    val tv by lazy { icon("M3.5 6.5h17v11h-17z", "M8 21h8", "M12 17.5V21") }
    val grid by lazy { icon("M4 4h7v7H4z", "M13 4h7v7h-7z", "M4 13h7v7H4z", "M13 13h7v7h-7z") }
    val star by lazy { icon("M12 3.5l2.6 5.3 5.9.9-4.3 4.1 1 5.8-5.2-2.7-5.2 2.7 1-5.8-4.3-4.1 5.9-.9z") }
    /**
     * Same outline as [star], drawn filled instead of stroked.
     */
    val starFilled by lazy { icon("M12 3.5l2.6 5.3 5.9.9-4.3 4.1 1 5.8-5.2-2.7-5.2 2.7 1-5.8-4.3-4.1 5.9-.9z", filled = true) }
    /**
     * Two lines with gaps, and two circles of radius 2 placed in those gaps.
     */
    val settings by lazy { icon("M4 7h10M18 7h2M4 17h4M12 17h8", circle(16f, 7f, 2f), circle(10f, 17f, 2f)) }
    val play by lazy { icon("M7 4.5v15l12.5-7.5z", filled = true) }
    val pause by lazy { icon("M7 5h3.5v14H7z", "M13.5 5H17v14h-3.5z", filled = true) }
    val back by lazy { icon("M15 5l-7 7 7 7", stroke = 2.4f) }
    val check by lazy { icon("M5 12.5l4.5 4.5L19 7.5", stroke = 2.6f) }
    val close by lazy { icon("M6 6l12 12M18 6L6 18", stroke = 2.4f) }
    val switch by lazy { icon("M4 12a8 8 0 0 1 14-5.3M20 12a8 8 0 0 1-14 5.3", "M18 3v4h-4", "M6 21v-4h4") }
    val film by lazy { icon("M4 5h16v14H4z", "M8 5v14M16 5v14", "M4 9.5h4M4 14.5h4M16 9.5h4M16 14.5h4") }
    val refresh by lazy { icon("M20 12a8 8 0 1 1-2.3-5.6", "M20 4v4h-4") }
    val twitch by lazy { icon("M4.5 3.5h15v11l-4 4h-4l-3 3v-3h-4z", "M11 7.5v4", "M15.5 7.5v4") }
}
