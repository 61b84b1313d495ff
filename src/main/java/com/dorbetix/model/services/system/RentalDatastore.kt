/*
 * Declares storage for the current rental's ids, times, parking state and booking location, with
 * calls to start, check and clear a rental.
 */
package com.dorbetix.model.services.system

import android.location.Location

interface RentalDatastore {
    var rentalId: String
    val previousRentalId: String
    var eventId: String
    var carId: String
    var serviceId: String
    var bookedTime: String
    var createdTime: Long
    var parked: Boolean
    /** Set when the rental is the pick-up of a scheduled rental. */
    var scheduledRequestId: Int?
    val validUntil: Long
    /**
     * Read-only here, so the interface changes it only through resetSignalsLeft and
     * decrementSignalsLeft.
     */
    val signalsLeft: Int
    var bookingLocation: Location?
    fun initRental(rentalId: String, eventId: String)
    fun hasRental() : Boolean
    fun clearRental()
    fun updateValidUntil(validUntil: Long)
    fun resetSignalsLeft()
    fun decrementSignalsLeft()
}
