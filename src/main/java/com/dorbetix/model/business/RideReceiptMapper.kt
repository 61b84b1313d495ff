/*
 * Builds a stored ride receipt from a trip response and the driver's car, filling each missing
 * trip value with an empty string or 0.0.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.RideReceipt
import com.dorbetix.model.services.dorbetix.endpoints.DriverCar
import com.dorbetix.model.services.dorbetix.endpoints.Location
import com.dorbetix.model.services.dorbetix.endpoints.TripResponse
import io.reactivex.functions.Function

class RideReceiptMapper(private val trip: TripResponse) : Function<DriverCar, RideReceipt> {
    /**
     * Car fields pass through unchanged while trip fields get defaults: a trip with no start
     * location gives a Location at 0.0, 0.0 with a null address, and a trip with no payment gives
     * fare and total 0.0 and an empty card suffix.
     */
    override fun apply(car: DriverCar) = RideReceipt(
        id = trip.id,
        startTime = trip.pickedUpAtDateTime ?: "",
        endTime = trip.droppedOffAtDateTime ?: "",
        startLocation = Location(
            trip.startLocation?.lat ?: 0.0,
            trip.startLocation?.lng ?: 0.0,
            address = trip.startLocation?.shortDisplayAddress
        ),
        endLocation = Location(trip.endLocation?.lat ?: 0.0,
            trip.endLocation?.lng ?: 0.0,
            address = trip.endLocation?.shortDisplayAddress
        ),
        carImage = car.image ,
        carModel = car.make,
        carPlate = car.plate ,
        driverImage = trip.driver?.image ?: "",
        driverName = trip.driver?.name ?: "",
        fare = trip.payment?.fare ?: 0.0,
        total = trip.payment?.total ?: 0.0,
        cc = trip.payment?.cardLastFourDigits ?: ""
    )
}
