/*
 * Rental state holding only a rental id and car id; printing shows just the rental id.
 */
package com.dorbetix.model.business

class Requested(val rentalId: String, val carId: String) : Rental() {
    override fun toString() = "Requested($rentalId)"
}
