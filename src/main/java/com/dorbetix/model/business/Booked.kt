/*
 * Marks an active rental as booked by adding a booking time to the rental, service, car, command
 * and PIN data passed up to ActiveRental. The class is open for subclassing, and toString shows
 * only the rental id.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.channels.PINEvent
import com.dorbetix.model.services.dorbetix.channels.RemoteControlEvent

open class Booked(rentalId: String,
                  serviceId: String?,
                  carId: String,
                  val bookedTime: Long,
                  command: RemoteControlEvent? = null,
                  pinEvent: PINEvent? = null)
    : ActiveRental(rentalId, serviceId, carId, command, pinEvent) {

    override fun toString(): String {
        return "Booked($rentalId)"
    }
}
