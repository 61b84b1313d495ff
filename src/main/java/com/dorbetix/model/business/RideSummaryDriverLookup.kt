package com.dorbetix.model.business

import com.dorbetix.model.database.daos.RideReceipt
import com.dorbetix.model.services.dorbetix.endpoints.TripResponse
import io.reactivex.Single
import io.reactivex.functions.Function

/**
 * Gets driver information for the trip, and maps the trip information to a RideReceipt.
 *
 * @property request the current request.
 */
class RideSummaryDriverLookup(private val request: RideSummaryRequest) :
    Function<TripResponse, Single<RideReceipt>> {
    override fun apply(trip: TripResponse): Single<RideReceipt> {
        // A missing vehicleId is still looked up, sent as an empty string.
        return request.model.service.getDriverCar(trip.vehicleId ?: "")
            .map(RideReceiptMapper(trip))
    }
}
