/*
 * Error fallback for a car lookup: whatever the throwable is, it requests the car's details by id
 * from the service and hands the response to CarResponseToCar.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.DriveCar

import io.reactivex.Single
import io.reactivex.functions.Function

internal class CarDetailsFallback(private val model: SLDriveModel, private val carId: Long)
    : Function<Throwable, Single<DriveCar>> {
    override fun apply(it: Throwable): Single<DriveCar> {
        return model.service.getCarDetails(carId.toString())
                .flatMap(CarResponseToCar(model))
    }
}
