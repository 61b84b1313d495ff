/*
 * Builds a ride receipt from a fetched trip. It looks up the trip's vehicle for the car image,
 * make and plate, then caches the receipt before emitting it.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.RideReceipt
import com.dorbetix.model.services.dorbetix.endpoints.Location
import com.dorbetix.model.services.dorbetix.endpoints.TripResponse

import io.reactivex.Single
import io.reactivex.functions.Function

internal class RideReceiptCarMapper(val outer: RideReceiptFallback) :
    Function<TripResponse, Single<RideReceipt>> {
    /**
     * Chained as a flatMap step after getTrip in RideReceiptFallback, so the emitted receipt
     * combines the trip and car responses.
     */
    override fun apply(trip: TripResponse): Single<RideReceipt> {
        // vehicleId must be non-null, otherwise !! throws. Missing times, driver details and card
        // digits become empty strings, missing coordinates and amounts become 0.0, and carModel
        // takes the car's make.
        return outer.model.rideService.getDriverCar(trip.vehicleId!!).map { car ->

            RideReceipt(
                id = trip.id,
                startTime = trip.pickedUpAtDateTime ?: "",
                endTime = trip.droppedOffAtDateTime ?: "",
                startLocation =
                    Location(trip.startLocation?.lat ?: 0.0,
                        trip.startLocation?.lng ?: 0.0,
                        address = trip.startLocation?.shortDisplayAddress),
                endLocation =
                    Location(trip.endLocation?.lat ?: 0.0,
                        trip.endLocation?.lng ?: 0.0,
                        address = trip.endLocation?.shortDisplayAddress),
                carImage = car.image,
                carModel = car.make,
                carPlate = car.plate,
                driverImage = trip.driver?.image?:"",
                driverName = trip.driver?.name?:"",
                fare = trip.payment?.fare ?: 0.0,
                total = trip.payment?.total ?: 0.0,
                cc = trip.payment?.cardLastFourDigits ?: ""
            ).apply { outer.model.tripDao.insertRideReceipts(listOf(this)) } // cache locally
        }
    }
}
