/*
 * Wraps a list of scheduled rides; the list itself may be null.
 */
package com.dorbetix.model.business

data class ScheduleRideHistory(
    val results: List<ScheduleRide>?
)
