/*
 * A finished rental with an optional service id; toString shows only the rental id.
 */
package com.dorbetix.model.business

class Ended(rentalId: String, carId: String, val serviceId: String?) : FinishedRental(rentalId, carId) {
    override fun toString(): String {
        return "Ended($rentalId)"
    }
}
