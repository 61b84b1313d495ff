/*
 * Holds the damage report returned after one is created: its own id plus the trip, customer,
 * vehicle, map position and chosen damage details.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class DamageReportResponse(
    val id: String,
    val reservationEventId: String,
    val customerId: String,
    val damaged: Boolean = true,
    val lat: Double,
    val lng: Double,
    val vehicleId: String,
    val vin: String,
    val licensePlate:String,
    val damagedInMyTrip: Boolean = true,
    val myTripCanceledDueToDamage: Boolean = true,
    val damageTypes: List<String>,
    val damageLocations: List<String>,
    val memberProvidedDetails: String
)
