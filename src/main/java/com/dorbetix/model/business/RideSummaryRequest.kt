package com.dorbetix.model.business

import com.dorbetix.model.database.daos.RideReceipt
import io.reactivex.Single
import io.reactivex.functions.Function

/**
 * Requests trip and driver information for a given trip.
 *
 * @property model the model on which this request runs.
 * @property id the ID of the trip.
 */
class RideSummaryRequest(val model: SLRideModel, private val id: String) :
    Function<String, Single<RideReceipt>> {
    override fun apply(it: String): Single<RideReceipt> {
        // The trip ID is fixed per request; the incoming string is getTrip's second argument.
        return model.service.getTrip(id, it).flatMap(RideSummaryDriverLookup(this))
    }
}
