/*
 * Returns the given ride history when it has entries. An empty list instead triggers a fetch from
 * the service, and RideHistoryMapper filters and stores the result.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.RideHistoryData

import io.reactivex.Single
import io.reactivex.functions.Function

internal class RideHistoryLoader(val model: SLCustomerModel) :
    Function<List<RideHistoryData>, Single<List<RideHistoryData>>> {
    override fun apply(rideHistory: List<RideHistoryData>): Single<List<RideHistoryData>> {
        if(rideHistory.isEmpty()) {
            return model.service.getRideHistory().map(RideHistoryMapper(this))
        } else {
            return Single.just(rideHistory)
        }
    }
}
