package com.dorbetix.model.services.dorbetix.endpoints

import com.dorbetix.model.database.daos.RideHistoryData
import com.dorbetix.model.database.daos.RideReceipt
import com.dorbetix.model.util.parseUtcDate

data class TripHistory(
    val id : String,
    val pickedup_at: String?,
    val dropped_off_at: String?,
    val payment: TripCost,
    val state: String,
    val start_location: TripLocationRC,
    val end_location: TripLocationRC,
    val driver: TripDriver?,
    val vehicle: TripVehicle,
) {
    /**
     * Throws NullPointerException if pickedup_at or dropped_off_at is null, so it only suits trips
     * with both times. A missing driver, or a missing driver or car image, becomes an empty
     * string.
     */
    fun toRideReceipt(): RideReceipt {
        return RideReceipt(
            id = id,
            pickedup_at = pickedup_at!!,
            dropped_off_at = dropped_off_at!!,
            start_location = start_location.location(),
            end_location = end_location.location(),
            car_image_url = vehicle.image?: "",
            carName = vehicle.model,
            license = vehicle.plate,
            driver_image_url = driver?.image?: "",
            driverName = driver?.name?: "",
            fare = payment.fare,
            tip = payment.total_to_charge,
            lastFour = payment.card.cc,
        )
    }

    fun toRideHistoryData(): RideHistoryData {
        // Throws if dropped_off_at is null. After this line it is known non-null, so it can be
        // passed below as date.
        val date = dropped_off_at!!.parseUtcDate()
        val price = payment.total_to_charge.formatDecimal()
        return RideHistoryData(
            id = id,
            type = "ride",
            date = dropped_off_at,
            icon = date,
            price = price,
        )
    }
}
