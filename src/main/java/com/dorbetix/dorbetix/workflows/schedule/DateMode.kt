/*
 * Each constant holds a date-format pattern: full weekday date, or hour-minute with AM/PM.
 */
package com.dorbetix.dorbetix.workflows.schedule

enum class DateMode(val value: String) {
    DATE("EEE MMM dd, yyyy"),
    TIME("h:mma"),
}
