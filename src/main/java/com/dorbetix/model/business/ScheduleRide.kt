/*
 * Holds one scheduled ride as decoded by Gson, mapping JSON keys to properties through
 * @SerializedName. It also converts the start and end locations into Address values and parses the
 * pickup time string into a Date.
 */
package com.dorbetix.model.business

import com.google.gson.annotations.SerializedName
import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.services.dorbetix.endpoints.Location
import com.dorbetix.model.util.parseUtcDate
import java.util.Date

/**
 * Properties with null defaults may be absent from the JSON. The non-null ones carry no defaults.
 */
data class ScheduleRide(
    @SerializedName("cancelled_at_date_time")
    val cancelledTime: String? = null,
    @SerializedName("created_at_date_time")
    val createdTime: String,
    @SerializedName("customer_id")
    val customerId: String,
    @SerializedName("driver_id")
    val driverId: String? = null,
    @SerializedName("end_location")
    val endLocation: Location,
    @SerializedName("fare_estimate")
    val fareEstimate: Double,
    val id: String,
    @SerializedName("ride_id")
    val rideId: String? = null,
    @SerializedName("scheduled_for_pickup_at_date_time")
    val scheduledTime: String,
    @SerializedName("start_location")
    val startLocation: Location,
    val status: String,
    @SerializedName("vehicle_id")
    val vehicleId: String? = null
) {
    /**
     * Copies name, address and coordinates from the start location into a new Address whose
     * leading numeric field is always 0.
     */
    fun srcAddress(): Address = startLocation.run { Address(0, name, address, lat, lng, "") }
    /**
     * Same conversion as srcAddress, applied to the end location.
     */
    fun dstAddress(): Address = endLocation.run { Address(0, name, address, lat, lng, "") }

    // Pickup time parsed from its UTC string form.
    fun scheduledDate(): Date = parseUtcDate(scheduledTime)
}
