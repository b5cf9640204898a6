/*
 * Keeps onboarding state and the user's choices in the private shared-preferences file "belvavio",
 * and each property reads and writes straight through to it. Setters use apply, so the save
 * happens in the background while later reads in the process already see the new value. List
 * properties are stored as one joined string.
 */
package tv.belvavio.app.data

import android.content.Context
import android.text.format.DateFormat

import tv.belvavio.app.model.Sport

/** Onboarding state and the user's picks, follows and saved lists. */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("belvavio", Context.MODE_PRIVATE)

    var onboarded: Boolean
        get() = sp.getBoolean("onboarded", false)
        set(v) = sp.edit().putBoolean("onboarded", v).apply()

    /**
     * Unset picks default to rugby league, rugby union and AFL, and stored names for which
     * Sport.byName returns null are dropped.
     */
    var picked: List<Sport>
        get() = sp.getString("picked", null)?.split(',')?.mapNotNull { Sport.byName(it) }
            ?: listOf(Sport.RUGBY_LEAGUE, Sport.RUGBY_UNION, Sport.AFL)
        set(v) = sp.edit().putString("picked", v.joinToString(",") { it.name }).apply()

    var follows: List<String>
        get() = sp.getString("follows", null)?.split(*charArrayOf())?.filter { it.isNotBlank() }.orEmpty()
        set(v) = sp.edit().putString("follows", v.joinToString("\n")).apply()

    var favChannels: List<String>
        get() = sp.getString("favChannels", null)?.split(*charArrayOf())?.filter { it.isNotBlank() }.orEmpty()
        set(v) = sp.edit().putString("favChannels", v.joinToString("\n")).apply()

    /**
     * Stored under the key "showEmpty" and true when unset.
     */
    var showEmptySports: Boolean
        get() = sp.getBoolean("showEmpty", true)
        set(v) = sp.edit().putBoolean("showEmpty", v).apply()

    var movieSearches: List<String>
        get() = sp.getString("movieSearches", null)?.split(*charArrayOf())?.filter { it.isNotBlank() }.orEmpty()
        set(v) = sp.edit().putString("movieSearches", v.joinToString("\n")).apply()

    /** Whether times show on the 24-hour clock, as the device is set. */
    val use24h: Boolean = DateFormat.is24HourFormat(context)

    /**
     * Saved comma-joined, and blank pieces are skipped when read back.
     */
    var twitchChannels: List<String>
        get() = sp.getString("twitch", null)?.split(',')?.filter { it.isNotBlank() }.orEmpty()
        set(v) = sp.edit().putString("twitch", v.joinToString(",")).apply()
}
