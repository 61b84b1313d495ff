/*
 * Combines an ETA, a fare and a car into one EtaFareCar for the stored trip id, turning empty
 * optionals into null fields.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.util.Optional

import io.reactivex.functions.Function3

class EtaFareCarFactory(
    val tripId: String
)
    : Function3<Optional<Int>, Optional<Int>, DriveCar, SLRideModel.EtaFareCar> {
    override fun apply(eta: Optional<Int>, fare: Optional<Int>, car: DriveCar) =
        SLRideModel.EtaFareCar(
            eta.valueOrNull,
            fare.valueOrNull,
            car,
            tripId
        )
}
