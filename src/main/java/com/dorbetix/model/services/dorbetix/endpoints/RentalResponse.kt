/*
 * Carries the rental returned when one is created: its start, status, vehicle and event
 * identifiers, plus optional scheduling details.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class RentalResponse(
    val id: String?,
    val startDateTime: String,
    val eventId: String,
    val validUntilDateTime: String?,
    val status: String,
    val vehicleId: String,
    val bookedDateTime: String?,
    val scheduledRequestId: Int? = null,
    val serviceId: String? = null,
    val wasScheduled: Boolean? = null
)
