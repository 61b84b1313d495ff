/*
 * Models an active rental in the reserved state, adding an end time to the ActiveRental base.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.channels.PINEvent
import com.dorbetix.model.services.dorbetix.channels.RemoteControlEvent

class Reserved(
    rentalId: String,
    serviceId: String?,
    carId: String,
    val endTime: Long,
    command: RemoteControlEvent? = null,
    pinEvent: PINEvent? = null)
        : ActiveRental(rentalId, serviceId, carId, command, pinEvent) {
    /**
     * Shows only the rental id.
     */
    override fun toString() = "Reserved($rentalId)"

}
