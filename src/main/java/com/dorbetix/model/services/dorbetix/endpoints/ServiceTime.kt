/*
 * Describes one weekly service window, using @SerializedName to map the JSON's snake_case keys
 * onto camelCase properties.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.google.gson.annotations.SerializedName

/**
 * Weekdays are stored as integers and the start and end times as strings.
 */
data class ServiceTime(
    @SerializedName("end_time")
    val endTime: String,
    @SerializedName("end_weekday")
    val endWeekday: Int,
    @SerializedName("id")
    val id: String,
    @SerializedName("spans_week")
    val spansWeek: Boolean,
    @SerializedName("start_time")
    val startTime: String,
    @SerializedName("start_weekday")
    val startWeekday: Int
)
