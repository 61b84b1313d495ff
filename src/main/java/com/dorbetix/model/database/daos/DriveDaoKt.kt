@file:JvmName("DriveDaoKt")

package com.dorbetix.model.database.daos

import com.dorbetix.model.business.DEFAULT_DRIVE_PRICE
import com.dorbetix.model.services.dorbetix.endpoints.DriveCarResponse

/**
 * Missing coordinates become 0.0, 0.0. Range arrives in meters, e.g. 10000 m gives about 6.21
 * miles.
 */
fun makeCarFromResponse(response: DriveCarResponse) = DriveCar(
    response.id,
    response.vin,
    response.location?.lat ?: 0.0,
    response.location?.lng ?: 0.0,
    cleanAddress(response.shortDisplayAddress ?: ""),
    response.licensePlate,
    response.fleet_id ?: "",
    response.fuelPercentage,
    response.fuel_type,
    response.batteryLevel,
    // meters to miles
    response.remainingRangeInMeters * 0.0006213727366498068,
    response.capacity,
    response.make ?: "",
    response.imageUrl,
    response.vehicleTypeId,
    getRate(response.vehicleTypeId),
    response.available,
    response.serviceIds ?: listOf()
)

/**
 * Every branch yields DEFAULT_DRIVE_PRICE, so the type id does not change the rate.
 */
private fun getRate(typeId: Int) = when (typeId) {
    1 -> DEFAULT_DRIVE_PRICE
    2 -> DEFAULT_DRIVE_PRICE
    else -> DEFAULT_DRIVE_PRICE
}

/**
 * Keeps the second-to-last comma-separated part, trimmed: "A, B, C" gives "B". Input without a
 * comma, including "", is returned as is.
 */
private fun cleanAddress(address: String): String {
    val split = address.split(",")
    return if (split.size >= 2) {
        split[split.size - 2].trim()
    } else {
        address
    }
}
