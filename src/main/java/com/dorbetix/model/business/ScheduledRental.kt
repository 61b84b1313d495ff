/*
 * Describes one scheduled rental as a Gson-mapped value type. Each property takes its JSON key
 * from @SerializedName, so renaming a Kotlin property leaves the wire format unchanged. Date-time
 * values stay as raw Strings, and nothing here parses them or checks their order.
 */
package com.dorbetix.model.business

import com.google.gson.annotations.SerializedName
import com.dorbetix.model.services.dorbetix.endpoints.Location

/**
 * The cancellation payment, cancelled time, hold payment, rental id and vehicle id are nullable
 * and default to null, so Kotlin callers may omit them. Every other property must be supplied when
 * constructing directly.
 */
data class ScheduledRental(
    @SerializedName("cancellation_fee")
    val cancellationFee: ReservationFee,
    @SerializedName("cancellation_fee_cutoff_date_time")
    val cancellationCutoffTime: String,
    @SerializedName("cancellation_payment")
    val cancellationPayment: ReservationFee? = null,
    @SerializedName("cancelled_date_time")
    val cancelledTime: String? = null,
    @SerializedName("created_at_date_time")
    val createdTime: String,
    @SerializedName("customer_id")
    val customerId: String,
    @SerializedName("end_location")
    val endLocation: Location,
    @SerializedName("hold_payment")
    val holdPayment: ReservationPayment? = null,
    @SerializedName("id")
    val id: String,
    @SerializedName("late_return_fee_cutoff_date_time")
    val lateReturnFeeCutoffTime: String,
    @SerializedName("price")
    val price: ReservationFee,
    @SerializedName("rental_id")
    val rentalId: String? = null,
    @SerializedName("scheduled_end_date_time")
    val scheduledEndTime: String,
    @SerializedName("scheduled_start_date_time")
    val scheduledStartTime: String,
    @SerializedName("service_id")
    val serviceId: String,
    @SerializedName("start_location")
    val startLocation: Location,
    @SerializedName("status")
    val status: String,
    @SerializedName("vehicle_id")
    val vehicleId: String? = null,
    @SerializedName("vehicle_type_id")
    val vehicleTypeId: String
)
