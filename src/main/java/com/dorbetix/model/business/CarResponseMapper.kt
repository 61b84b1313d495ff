/*
 * Converts a car response into a DriveCar and stores it through the model's dao before returning
 * it. If a car is selected, equals this one, and differs from it in latitude, longitude or
 * availability, the model's selection is replaced with this fresh copy.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.database.daos.makeCarFromResponse
import com.dorbetix.model.services.dorbetix.endpoints.DriveCarResponse

import io.reactivex.functions.Function

internal class CarResponseMapper(private val model: SLDriveModel): Function<DriveCarResponse, DriveCar> {
    override fun apply(response: DriveCarResponse): DriveCar {
        val car = makeCarFromResponse(response)
        model.dao.add(car)
        // Refresh the selection when the selected car moved or changed availability
        model.selectedCar.value?.ifPresent { selected ->
            if (car == selected
                    && !(car.latitude == selected.latitude
                    && car.longitude == selected.longitude
                    && car.available == selected.available)) {
                model.setSelectedCar(car)
            }
        }
        return car
    }

}
