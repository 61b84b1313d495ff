/*
 * Carries a rental's id plus its customer, service and vehicle ids.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class RentalByIdResponse(
    val id: String,
    val customerId: String,
    val serviceId: String,
    val vehicleId: String
)
