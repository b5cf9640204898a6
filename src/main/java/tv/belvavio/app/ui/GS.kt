/*
 * Fixed colour palette for the app, held as opaque ARGB values whose alpha byte is FF.
 */
package tv.belvavio.app.ui

import androidx.compose.ui.graphics.Color

/**
 * A singleton object, so each colour is created once, when GS is first accessed.
 */
object GS {
    val bg = Color(0xFF040B1C)
    val rail = Color(0xFF061024)
    val card = Color(0xFF0C1830)
    val cardHi = Color(0xFF0F2442)
    val border = Color(0xFF1A2B4A)
    val divider = Color(0xFF13223D)
    val text = Color(0xFFF2F4F7)
    val muted = Color(0xFF94A6C2)
    val soft = Color(0xFFC3CFE0)
    val blue = Color(0xFF0094FE)
    val onBlue = Color(0xFF021026)
    val live = Color(0xFFC62F35)
    val banner = Color(0xFF001238)
    val bannerBorder = Color(0xFF163768)
    val bannerText = Color(0xFFBBCBE4)
    val picked = Color(0xFF062A4F)
}
