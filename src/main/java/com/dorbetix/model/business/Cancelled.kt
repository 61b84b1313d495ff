/*
 * A finished rental that records whether it expired and an optional cancellation reason.
 */
package com.dorbetix.model.business

class Cancelled(rentalId: String, carId: String, val expired: Boolean = false, val cancellationReason: String?)
    : FinishedRental(rentalId, carId) {

    override fun toString(): String {
        return "Cancelled($rentalId): $cancellationReason"
    }
}
