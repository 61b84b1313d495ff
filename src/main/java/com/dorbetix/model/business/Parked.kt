/*
 * Represents a booking in the parked state; every constructor argument goes straight to Booked,
 * and command and pinEvent stay null unless given.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.channels.PINEvent
import com.dorbetix.model.services.dorbetix.channels.RemoteControlEvent

class Parked(
        rentalId: String,
        serviceId: String?,
        carId: String,
        bookedTime: Long,
        command: RemoteControlEvent? = null,
        pinEvent: PINEvent? = null)
    : Booked(rentalId, serviceId, carId, bookedTime, command, pinEvent) {
    /**
     * Prints only the rental id, leaving out car, service and time.
     */
    override fun toString() = "Parked($rentalId)"
}
