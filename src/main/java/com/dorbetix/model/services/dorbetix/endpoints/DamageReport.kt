/*
 * Holds a Parcelable damage report for one vehicle within one reservation. The primary
 * constructor's defaults describe a damaged, non-drivable car. The secondary constructor builds
 * the opposite: an undamaged, drivable report filled from a DriveCar. Identity rests only on
 * reservationEventId, so reports for the same reservation are equal in sets and maps whatever
 * their other fields.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import android.os.Parcelable

import com.dorbetix.model.database.daos.DriveCar

import kotlinx.android.parcel.Parcelize

@Parcelize
data class DamageReport(
    val reservationEventId: String,
    val customerId: String,
    val damaged: Boolean = true,
    val lat: Double,
    val lng: Double,
    val vehicleId: String,
    val vin: String,
    val licensePlate: String,
    val damagedInMyTrip : Boolean = true,
    val myTripCanceledDueToDamage: Boolean = true,
    val damageTypes: List<String>,
    val damageLocations: List<String>,
    val memberProvidedDetails: String,
    val drivable: Boolean = false
) : Parcelable {
    /**
     * Every damage flag is the reverse of the primary defaults, the lists and details are empty,
     * and vehicleId is car.id as text.
     */
    constructor(reservationEventId: String, customerId: String, car: DriveCar) : this(
        reservationEventId,
        customerId,
        damaged = false,
        lat = car.latitude,
        lng = car.longitude,
        vehicleId = car.id.toString(),
        vin = car.vin,
        licensePlate = car.plate,
        damagedInMyTrip = false,
        myTripCanceledDueToDamage = false,
        damageTypes = emptyList(),
        damageLocations = emptyList(),
        memberProvidedDetails = "",
        drivable = true)


    /**
     * This replaces the data-class equality, so a copy() with changed damage fields still equals
     * the original.
     */
    override fun equals(other: Any?): Boolean {
        return if(other is DamageReport){
            other.reservationEventId == this.reservationEventId
        }else{
            false
        }
    }

    /**
     * Hashes the same single field that equals compares, keeping the two consistent.
     */
    override fun hashCode(): Int {
        return reservationEventId.hashCode()
    }

    /**
     * Leaves out location, damage lists and member-provided details.
     */
    override fun toString(): String {
        return "reservationId: $reservationEventId, customerId: $customerId, vehicleId: $vehicleId, vin: $vin"
    }

}
