package tv.belvavio.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Shared theme colours; every value is fully opaque (alpha FF).
 */
object GS {
    val Bg = Color(0xFF040B1C)
    val Rail = Color(0xFF061024)
    val Card = Color(0xFF0C1830)
    val CardHi = Color(0xFF0F2442)
    val Border = Color(0xFF1A2B4A)
    val Divider = Color(0xFF13223D)
    val Text = Color(0xFFF2F4F7)
    val Muted = Color(0xFF94A6C2)
    val Soft = Color(0xFFC3CFE0)
    val Blue = Color(0xFF0094FE)
    val OnBlue = Color(0xFF021026)
    val Live = Color(0xFFC62F35)
    val Banner = Color(0xFF001238)
    val BannerBorder = Color(0xFF163768)
    val BannerText = Color(0xFFBBCBE4)
    val Picked = Color(0xFF062A4F)
}
