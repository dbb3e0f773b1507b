package com.valraro.relay.logic

import java.util.Calendar
import java.util.TimeZone

/**
 * Quiet hours: between 22:00 and 08:00 a repeated alert for the same problem does not buzz.
 *
 * Pure Kotlin with the clock and zone passed in.
 */
object QuietHours {

    /** 22:00 local time: the night starts here. */
    const val START_HOUR = 22

    /** 08:00 local time: the day starts here. */
    const val END_HOUR = 8

    /** Whether the wall clock at [at] falls inside the quiet window. */
    fun quietAt(at: Long, zone: TimeZone = TimeZone.getDefault()): Boolean {
        // The hour is read in [zone], so one instant can be quiet in one zone and loud in another.
        val cal = Calendar.getInstance(zone).apply { timeInMillis = at }
        return quiet(cal.get(Calendar.HOUR_OF_DAY))
    }

    /**
     * Whether an alert posted at [at] may buzz now. A new problem always may; a repeat of the
     * same problem only outside a call and outside quiet hours.
     */
    fun repeatNow(sameProblem: Boolean, at: Long, inCall: Boolean, zone: TimeZone = TimeZone.getDefault()): Boolean =
        !sameProblem || !inCall && !quietAt(at, zone)

    /** Pure: [hour] is already clock-local. Wrap-safe, one end-exclusive. */
    fun quiet(hour: Int): Boolean = hour >= START_HOUR || hour < END_HOUR

    /**
     * The instant quiet ends: the coming 08:00 (tomorrow's, if we are already past this one)
     * in the caller's zone, at a fixed :00:00. Outside quiet hours this is [at] itself.
     */
    fun nextLoud(at: Long, zone: TimeZone = TimeZone.getDefault()): Long {
        val cal = Calendar.getInstance(zone).apply { timeInMillis = at }
        if (!quiet(cal.get(Calendar.HOUR_OF_DAY))) return at
        // Only the hour decides quiet, so tomorrow 08:00 is always loud.
        if (cal.get(Calendar.HOUR_OF_DAY) >= START_HOUR) cal.add(Calendar.DAY_OF_MONTH, 1)
        // From 00:00 to 07:59 today's 08:00 is still ahead, so 23:30 moves to the next day's 08:00
        // and 03:10 to the same day's.
        cal.set(Calendar.HOUR_OF_DAY, END_HOUR)
        // Seconds and milliseconds are cleared too, so the result is exactly 08:00:00.000.
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }
}
