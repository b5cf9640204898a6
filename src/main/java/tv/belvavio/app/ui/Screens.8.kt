package tv.belvavio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Settings entry with label left and value right, the value blue when valueBlue is set, otherwise
 * muted.
 */
@Composable
private fun SettingRow(
    label: String,
    value: String,
    screen: Screen,
    key: String,
    initial: Boolean = false,
    valueBlue: Boolean = false,
    onClick: () -> Unit,
) {
    FocusCard(onClick = onClick, modifier = Modifier.fillMaxWidth().focusMemory(screen, key, initial)) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), Arrangement.Start, Alignment.CenterVertically) {
            // Kept to one unwrapped line so the label holds its full width and the value text
            // yields instead.
            Text(label, style = Type.body.copy(fontWeight = FontWeight.SemiBold), softWrap = false, maxLines = 1)
            Spacer(Modifier.width(24.dp))
            // Weighted, so Row measures it after the label and gives it only the width left over;
            // long values wrap to two lines, then ellipsize, kept flush right.
            Text(
                value,
                style = Type.small.copy(color = if (valueBlue) GS.blue else GS.muted, fontSize = 13.sp, textAlign = TextAlign.End),
                maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
            )
        }
    }
}
