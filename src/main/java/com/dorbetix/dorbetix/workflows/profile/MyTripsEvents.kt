/*
 * Callbacks a trips screen raises for receipt taps, scheduled ride or rental taps, and starting a
 * new scheduled ride.
 */
package com.dorbetix.dorbetix.workflows.profile

import com.dorbetix.model.business.ScheduleRide
import com.dorbetix.model.business.ScheduledRental

interface MyTripsEvents {
    fun onReceiptClicked(id: String, isDrive: Boolean)
    fun onScheduleRideClick(scheduleRide: ScheduleRide)
    fun onScheduledRentalClick(scheduleRide: ScheduledRental)
    fun scheduleRide()
}
