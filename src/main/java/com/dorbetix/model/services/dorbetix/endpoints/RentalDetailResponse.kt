/*
 * Describes one rental's dates, status and ids; scheduled_request_id and was_scheduled default to
 * null and false when not given.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class RentalDetailResponse(
    val id: String?,
    val start_date_time: String,
    val event_id: String,
    val valid_until_date_time: String?,
    val status: String,
    val vehicle_id: String,
    val service_id: String?,
    val booked_date_time: String?,
    val cancellation_reason: String?,
    val scheduled_request_id: Int? = null,
    val was_scheduled: Boolean? = false
)
