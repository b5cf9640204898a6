package tv.belvavio.app.ui

import android.util.Log
import tv.belvavio.app.sources.FreeToAir

/** Opens the Free-to-Air channel that [query] names, by number, exact name or part of the name, through [model]. */
internal suspend fun debugChannel(query: String, model: AppViewModel) {
    // A failed fetch counts as no channels and ends in the warning below.
    val channels = runCatching { FreeToAir.channels() }.getOrDefault(emptyList())
    // Number beats exact name, which beats partial name; each level takes the first match in list
    // order.
    val channel = channels.firstOrNull { it.number.toString() == query }
        ?: channels.firstOrNull { it.name.equals(query, ignoreCase = true) }
        ?: channels.firstOrNull { it.name.contains(query, ignoreCase = true) }
    if (channel == null) {
        Log.w("BelvaVio", "debug: no channel $query")
        return
    }
    Log.i("BelvaVio", "debug: playing ${channel.number} ${channel.name} (${channel.source}, backup ${channel.backup?.name})")
    model.playChannel(channels, channel)
}
