/*
 * Holds one vehicle's data, including location, plate, fuel, battery, range, availability,
 * capacity and service ids; only id, licensePlate, vehicleTypeId, fuelPercentage and imageUrl have
 * neither a null type nor a default.
 */
package com.dorbetix.model.services.dorbetix.endpoints

/**
 * Defaults such as 0.0 range, false availability, zero capacity and empty strings apply only when
 * a constructor argument is omitted.
 */
data class DriveCarResponse(
    val id: Long,
    val location: DriveCarLocation?,
    val shortDisplayAddress: String?,
    val licensePlate: String,
    val vehicleTypeId: Int,
    val fleet_id: String?,
    val fuelPercentage: Double,
    val batteryLevel: Double? = null,
    val fuel_type: String?,
    val remainingRangeInMeters: Double = 0.0,
    val available: Boolean = false,
    val vehicle_type: String?,
    val make: String?,
    val imageUrl: String,
    val capacity: Int = 0,
    val serviceIds: List<Int>?,
    val vin: String = "",
    val color: String = "",
    val doorStatus: String = ""
)
