/*
 * Models a trip record read from JSON with Gson, where each `@SerializedName` maps a snake_case
 * key onto a camelCase property. Timestamps and ETAs stay as raw strings and are not parsed here.
 * The companion's `empty()` gives a placeholder trip with an empty id, a zero no-show limit and
 * every other field null.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.google.gson.annotations.SerializedName

/**
 * `noShowTimeLimit` is the only parameter without a default, so the class has no no-argument
 * constructor and any direct caller must supply it.
 */
data class TripResponse constructor(

        var id : String = "",
        var driver: Driver? = null,
        @SerializedName("accepted_at_date_time")
        var acceptedAtDateTime: String? = null,
        @SerializedName("arrived_at_date_time")
        var arrivedAtDateTime: String? = null,
        @SerializedName("cancelled_at_date_time")
        var cancelledAtDateTime: String? = null,
        @SerializedName("created_at_date_time")
        var createdAtDateTime: String? = null,
        @SerializedName("customer_id")
        var customerId: String? = null,
        @SerializedName("destination_eta")
        var destinationEta: String? = null,
        @SerializedName("driver_id")
        var driverId: String? = null,
        @SerializedName("dropped_off_at_date_time")
        var droppedOffAtDateTime: String? = null,
        @SerializedName("end_location")
        var endLocation: TripLocation? = null,
        @SerializedName("no_show_at_date_time")
        var noShowAtDateTime: String? = null,
        @SerializedName("no_show_time_limit")
        var noShowTimeLimit: Int,
        var payment: Payment? = null,
        @SerializedName("picked_up_at_date_time")
        var pickedUpAtDateTime: String? = null,
        @SerializedName("pickup_eta")
        var pickupEta: String? = null,
        @SerializedName("scheduled_for_pickup_at_date_time")
        var scheduledForPickupAtDateTime: String? = null,
        @SerializedName("service_id")
        var serviceId: String? = null,
        @SerializedName("start_location")
        var startLocation: TripLocation? = null,
        var status: String? = null,
        @SerializedName("vehicle_id")
        var vehicleId: String? = null,

        @SerializedName("cancellation_reason")
        var cancellationReason: String? = null
) {

    companion object {
        /**
         * Yields a fresh instance on each call, so one caller mutating its `var` fields does not
         * affect another caller's placeholder.
         */
        fun empty(): TripResponse {
            // Arguments are positional, in the 22-parameter constructor order, so the 13th value
            // `0` lands in `noShowTimeLimit`. Reordering the constructor parameters would silently
            // shift these values.
            return TripResponse(
                    "",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    0,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            )
        }
    }
}
