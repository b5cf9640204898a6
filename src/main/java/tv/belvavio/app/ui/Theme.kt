/*
 * Builds font families from bundled font resources and a Material 3 dark colour scheme; GsTheme
 * must wrap the composable tree so that descendants read these colours through MaterialTheme.
 */
package tv.belvavio.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import tv.belvavio.app.R

val barlow = FontFamily(
    Font(R.font.barlow_regular, FontWeight.Normal),
    Font(R.font.barlow_medium, FontWeight.Medium),
    Font(R.font.barlow_semibold, FontWeight.SemiBold),
    Font(R.font.barlow_bold, FontWeight.Bold),
)
/**
 * Only the SemiBold and Bold weights are bundled, so a request for another weight gets the closest
 * available face from Compose.
 */
val barlowCondensed = FontFamily(
    Font(R.font.barlowcondensed_semibold, FontWeight.SemiBold),
    Font(R.font.barlowcondensed_bold, FontWeight.Bold),
)
val montserrat = FontFamily(Font(R.font.montserrat_extrabold, FontWeight.ExtraBold))

@Composable
fun GsTheme(content: @Composable () -> Unit) {
    // Colour roles not set here keep their darkColorScheme defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = GS.blue,
            onPrimary = GS.onBlue,
            background = GS.bg,
            onBackground = GS.text,
            surface = GS.card,
            onSurface = GS.text,
        ),
        content = content,
    )
}
