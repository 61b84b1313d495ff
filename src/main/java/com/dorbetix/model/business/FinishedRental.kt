package com.dorbetix.model.business

/**
 * The rental has ended, not necessarily clean up yet.
 */
open class FinishedRental(val rentalId: String, val carId: String): Rental() {
}
