/*
 * Holds shared text styles, each setting color, size, weight and font family, and h2 and eyebrow
 * also widen letter spacing.
 */
package tv.belvavio.app.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Pre-built text styles. */
object Type {
    val display = TextStyle(GS.text, 42.sp, FontWeight.Bold, fontFamily = barlowCondensed)
    val h1 = TextStyle(GS.text, 26.sp, FontWeight.ExtraBold, fontFamily = montserrat)
    val h2 = TextStyle(
        GS.text, 15.sp, FontWeight.ExtraBold, fontFamily = montserrat,
        letterSpacing = 0.9.sp,
    )
    val body = TextStyle(GS.text, 14.sp, FontWeight.Medium, fontFamily = barlow)
    /**
     * Uses the muted color in place of the main text color, as eyebrow does.
     */
    val small = TextStyle(GS.muted, 12.sp, FontWeight.Medium, fontFamily = barlow)
    val eyebrow = TextStyle(
        GS.muted, 10.sp, FontWeight.SemiBold, fontFamily = barlow,
        letterSpacing = 0.8.sp,
    )
    val team = TextStyle(GS.text, 18.sp, FontWeight.SemiBold, fontFamily = barlowCondensed)
    /**
     * Leaves color unset, so the color comes from wherever the style is applied.
     */
    val button = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = barlow)
}
