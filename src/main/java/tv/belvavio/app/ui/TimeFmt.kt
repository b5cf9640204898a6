/*
 * Turns instants into short English time and day labels in the device's default time zone;
 * whenLabel joins the day label and the time, and the day label compares a date against today and
 * tomorrow as seen from now.
 */
package tv.belvavio.app.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import tv.belvavio.app.model.Game

/** Local clock/date formatting, relative to the current moment (passed in as `now`). */
object TimeFmt {
    private val timeFmt = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)
    private val dayFmt = DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH)
    /**
     * A getter, so each call reads the current system zone instead of one fixed at load.
     */
    private val zone: ZoneId get() = ZoneId.systemDefault()

    fun localDate(i: Instant): LocalDate = i.atZone(zone).toLocalDate()

    /**
     * For example 19:30 local formats as "7:30 PM" and is returned as "7:30 pm".
     */
    fun time(i: Instant): String =
        timeFmt.format(i.atZone(zone)).replace("AM", "am").replace("PM", "pm")

    fun day(date: LocalDate, now: Instant): String {
        val today = localDate(now)
        return when (date) {
            today -> "Today"
            today.plusDays(1) -> "Tomorrow"
            else -> dayFmt.format(date)
        }
    }

    /** "Today 7:30pm" / "Started 9:20pm" / "Tomorrow 1:00am". */
    fun whenLabel(g: Game, now: Instant): String = if (g.isLive(now)) {
        "Started ${time(g.start)}"
    } else {
        "${day(localDate(g.start), now)} ${time(g.start)}"
    }

    /** Weekday and time, e.g. "Thu 7:30pm". */
    fun clock(now: Instant): String = "${dayFmt.format(now.atZone(zone))} ${time(now)}"
}
