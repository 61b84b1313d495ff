/*
 * Carries one trip's times, payment, endpoints, driver and vehicle, and maps them into two
 * database models: a detailed RideReceipt and a compact RideHistoryData row of type "ride". Both
 * mappings force the times to be non-null with !!. Calling either on a trip with no drop-off time
 * throws, and the receipt also throws with no pickup time. A missing driver or missing images
 * become empty strings.
 */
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
    fun toRideReceipt(): RideReceipt {
        return RideReceipt(
            id = id,
            startTime = pickedup_at!!,
            endTime = dropped_off_at!!,
            startLocation = start_location.location(),
            endLocation = end_location.location(),
            carImage = vehicle.image?: "",
            carModel = vehicle.model,
            carPlate = vehicle.plate,
            driverImage = driver?.image?: "",
            driverName = driver?.name?: "",
            fare = payment.fare,
            total = payment.total_to_charge,
            cc = payment.card.cc,
        )
    }

    fun toRideHistoryData(): RideHistoryData {
        // The raw drop-off string is also stored unchanged as server_date next to this parsed
        // value.
        val date = dropped_off_at!!.parseUtcDate()
        val price = payment.total_to_charge.formatDecimal()
        return RideHistoryData(
            tripId = id,
            type = "ride",
            server_date = dropped_off_at,
            utcDate = date,
            cost = price,
        )
    }
}
