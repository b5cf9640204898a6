package tv.belvavio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Rounded, bordered notice box with a bold title line and a smaller subtitle line.
@Composable
fun Banner(title: String, sub: String, modifier: Modifier = Modifier) {
    // Background and border come before padding so both span the padded area, and they share one
    // 10.dp shape so the fill and the outline corners line up.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(GS.banner, RoundedCornerShape(10.dp))
            .border(1.dp, GS.bannerBorder, RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(title, style = Type.body.copy(fontWeight = FontWeight.SemiBold))
        // copy replaces only colour and size; every other Type.small setting carries over.
        Text(sub, style = Type.small.copy(color = GS.bannerText, fontSize = 13.sp))
    }
}
