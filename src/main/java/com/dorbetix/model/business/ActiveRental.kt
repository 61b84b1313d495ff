package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.channels.PINEvent
import com.dorbetix.model.services.dorbetix.channels.RemoteControlEvent

/**
 * Extends Rental with rental, service and car ids plus an optional command and PIN event; it is
 * open, so it can be subclassed.
 */
open class ActiveRental(val rentalId: String, val serviceId: String?, val carId: String, val command: RemoteControlEvent?, val pinEvent: PINEvent?) : Rental()
