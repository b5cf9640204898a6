package tv.belvavio.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The video player surface composables. */
internal object PlayerScreenComposables {
    /**
     * Both badges take a list-item receiver, 4dp padding and an 11sp override of Type.small; only
     * their text differs.
     */
    internal val liveNowBadge: @Composable LazyItemScope.() -> Unit = {
        Text("LIVE NOW", modifier = Modifier.padding(4.dp), style = Type.small.copy(fontSize = 11.sp))
    }
    internal val liveTvBadge: @Composable LazyItemScope.() -> Unit = {
        Text("LIVE TV", modifier = Modifier.padding(4.dp), style = Type.small.copy(fontSize = 11.sp))
    }
}
