package com.dorbetix.model.business

import android.util.Log
import com.dorbetix.model.services.dorbetix.endpoints.ServiceTime
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.TimeZone

/**
 * A representation of the weekly service schedule for a service product. It does
 * not handle holidays or special cases.
 */

class ServiceWeeklySchedule(
    times: List<ServiceTime>,
    private val timeZone: TimeZone = TimeZone.getTimeZone("America/Los_Angeles"),
    private val tomorrow: String = "tomorrow"
) {
    /**
     * Hours can exceed 23 when a period ends after midnight: 25 means 1am on the following day.
     */
    private data class HourMinute(val hour: Int, val minute: Int) {
        private val paddedMinute = if (minute < 10) "0$minute" else "$minute"

        /**
         * Inclusive: equal times count as before, so a period's start minute is inside it.
         */
        fun isBefore(hour: Int, minute: Int): Boolean {
            return this.hour < hour || this.hour == hour && this.minute <= minute
        }

        /**
         * Strict, so a period's end minute is outside it.
         */
        fun isAfter(hour: Int, minute: Int): Boolean {
            return this.hour > hour || this.hour == hour && this.minute > minute
        }

        override fun equals(other: Any?): Boolean {
            return this === other ||
                    other is HourMinute && this.hour == other.hour && this.minute == other.minute
        }

        /**
         * Hours 24 and above wrap back to morning, e.g. HourMinute(26, 5) prints "2:05am".
         */
        override fun toString(): String = when {
            hour == 0 -> "12:${paddedMinute}am"
            hour < 12 -> "${hour}:${paddedMinute}am"
            hour == 12 -> "12:${paddedMinute}pm"
            hour < 24 -> "${hour - 12}:${paddedMinute}pm"
            hour == 24 -> "12:${paddedMinute}am"
            else -> "${hour - 24}:${paddedMinute}am"
        }

        override fun hashCode(): Int = hour * 31 + minute
    }

    private data class Day(val start: HourMinute, val end: HourMinute)

    /**
     * Keyed by Calendar weekday of the start (Sunday=1). An end on a later weekday gets 24 added
     * to its hour. If several times share a start weekday, the last one wins.
     */
    private val week: Map<Int, Day> = times
        // use java weekday numbers for easy mapping to a calendar
        .map { (javaWeekday(it.startWeekday) to Day(parse(it.startTime), parse(it.endTime, it.startWeekday != it.endWeekday))) }
        .toMap()

    /**
     * Converts a timestamp to the date in this service's timezone and determines whether it is
     * during the service schedule hours. Only true if exactly during one of the service night/day periods.
     */
    fun isServiceAvailable(timestamp: Long): Boolean {
        val (weekday, hour, minute) = weekdayHourMinute(timestamp)
        week[weekday]?.apply {
            if (this.start.isBefore(hour, minute) && this.end.isAfter(hour, minute)) {
                return true
            }
            else { // too early on the following day?
                val previousWeekday = if (weekday > 1) weekday - 1 else 7
                // Adding 24 lets the current time be compared with an end that runs past midnight,
                // e.g. 1:30 becomes 25:30 against an end of 26:00.
                return week[previousWeekday]?.let { previousWeekday ->
                    previousWeekday.end.isAfter(hour + 24, minute)
                } ?: false
            }
        }
        val previousWeekday = if (weekday > 1) weekday - 1 else 7
        return week[previousWeekday]?.end?.isAfter(hour + 24, minute) ?: false
    }

    /**
     * Format the service schedule for display to a cleaned up list of day of week periods
     * separated by en-dash and the corresponding hours of service for those days.
     */
    fun displayableServiceSchedule(): List<Pair<String, String>> {
        // Indices 1..7 are Sunday..Saturday, matching Calendar.DAY_OF_WEEK.
        val weekdays = DateFormatSymbols.getInstance().weekdays
        val list = mutableListOf<Pair<String, String>>()
        var firstDayIndex = 0
        var currentServiceHours: Day? = null
        (1..8).forEach {
            val serviceHours = week[it]
            if (serviceHours != currentServiceHours) {
                // Zero means no run has started yet.
                if (firstDayIndex != 0) {
                    // A one-day run shows one name; a longer run shows "first–last" using an en
                    // dash.
                    val daysString = if (firstDayIndex == it - 1) weekdays[firstDayIndex] else weekdays[firstDayIndex] + "\u2013" + weekdays[it - 1]
                    list.add(
                        daysString to if (currentServiceHours != null) "${currentServiceHours!!.start}\u2013${currentServiceHours!!.end}" else "No Service"
                    )
                }
                firstDayIndex = it
                currentServiceHours = serviceHours
            }
        }
        return list.toList()
    }

    /**
     * Gets the next start time available to display and message users
     */
    fun nextStartTimeForDisplay(timestamp: Long): String {
        // With no schedule there is no next start to show.
        if (this.week.isEmpty()) {
            return ""
        }
        val (currentDay, currentHour, currentMinute) = weekdayHourMinute(timestamp)
        var (todayServiceHours, todayServiceNumber) = entryOnOrAfter(currentDay)
        if (todayServiceHours == null) {
            return ""
        }
        if (todayServiceNumber == currentDay) {
            // the transitions between the morning and evening service schedule runs across
            // two weekdays. If today is in there, the next service hours shown should be for
            // the other half of that schedule, so add 1 to the day of the week. Otherwise
            // show the service hours for the current weekday.
            if (todayServiceHours!!.start.isAfter(currentHour, currentMinute)) {
                return todayServiceHours!!.start.toString()
            }
            else {
                val tomorrow = circularIncrement(todayServiceNumber)
                val entry = entryOnOrAfter(tomorrow)
                todayServiceHours = entry.first ?: return ""
                todayServiceNumber = entry.second
            }
        }
        // if tomorrow, don't use day of week
        if (todayServiceNumber == currentDay + 1 || todayServiceNumber == 1 && currentDay == 7) {
            return "${todayServiceHours!!.start} $tomorrow"
        }
        else {
            val weekdays = DateFormatSymbols.getInstance().weekdays
            return "${todayServiceHours!!.start} ${weekdays[todayServiceNumber]}"
        }
    }

    override fun toString(): String {
        return week.toString()
    }

    /**
     * Scans forward from day, wrapping after 7, for the first day with an entry. It stops after a
     * full cycle, returning null and the start day if the week is empty.
     */
    private fun entryOnOrAfter(day: Int): Pair<Day?, Int> {
        val startDay = day
        var dayOfWeek = day
        var entry: Day? = null
        do {
            entry = week[dayOfWeek] ?: let {
                dayOfWeek = circularIncrement(dayOfWeek)
                null
            }
        } while (entry == null && dayOfWeek != startDay)
        return entry to dayOfWeek
    }

    private fun circularIncrement(index: Int): Int {
        val nextIndex = index + 1
        return if (nextIndex > 7) 1 else nextIndex
    }

    private fun weekdayHourMinute(timestamp: Long): Triple<Int, Int, Int> {
        val calendar = Calendar.getInstance(this.timeZone)
        calendar.timeInMillis = timestamp
        calendar[Calendar.MILLISECOND] = 0
        calendar[Calendar.SECOND] = 0
        return Triple(
            calendar[Calendar.DAY_OF_WEEK],
            calendar[Calendar.HOUR_OF_DAY],
            calendar[Calendar.MINUTE]
        )
    }

    /**
     * Monday 0 becomes 2 and Sunday 6 becomes (7 % 7) + 1 = 1.
     */
    private fun javaWeekday(rnWeekday: Int): Int {
        // convert weekdays from Monday=0, Tuesday=1, ..., Sunday=6 to Sunday=1, Monday=2,...
        // since the java.util.Calendar uses the latter weekday numbering system.
        return (rnWeekday + 1) % 7 + 1
    }

    /**
     * Accepts "H:MM" or "HH:MM", optionally followed by ":SS".
     */
    private fun parse(timeString: String, isTomorrow: Boolean = false): HourMinute {
        try {
            // "9:05" is padded to "09:05" so the fixed offsets below work.
            val cleanTimeString = if (timeString[1] == ':') "0$timeString" else timeString
            val hour = cleanTimeString.substring(0, 2).toInt()
            var minute = cleanTimeString.substring(3, 5).toInt()
            // A nonzero tens digit of seconds rounds the minute up, e.g. "17:59:30" gives 18:00.
            if (cleanTimeString.length > 6 && cleanTimeString[6] != '0') {
                minute += 1
                if (minute >= 60) {
                    minute -= 60
                    return HourMinute(hour + 1 + (if (isTomorrow) 24 else 0), minute)
                }
            }
            return HourMinute(hour + (if (isTomorrow) 24 else 0), minute)
        } catch (ex: Exception) {
            Log.w(this::class.simpleName ?: "Anonymous", "can't parse schedule time $timeString")
            // Unparseable input becomes midnight, even for an end on the following day.
            return HourMinute(0, 0)
        }
    }
}
