/*
 * Converts a service car response into a DriveCar, saves it through the model's dao, then emits
 * that same car as a one-item Single.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.database.daos.makeCarFromResponse
import com.dorbetix.model.services.dorbetix.endpoints.DriveCarResponse

import io.reactivex.Single
import io.reactivex.functions.Function

internal class CarResponseToCar(private val model: SLDriveModel) : Function<DriveCarResponse, Single<DriveCar>> {
    override fun apply(carResponse: DriveCarResponse): Single<DriveCar> {
        val car = makeCarFromResponse(carResponse)
        // The car is stored before it is emitted, so subscribers only see a car already added to
        // the dao.
        model.dao.add(car)
        return Single.just(car)
    }

}
