/*
 * Turns a fetched trip history list into ride history rows, keeping only trips whose state is
 * dropped_off.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.RideHistoryData
import com.dorbetix.model.services.dorbetix.endpoints.TripHistory

import io.reactivex.functions.Function

internal object ServiceRideHistoryMapper : Function<List<TripHistory>, List<RideHistoryData>> {
    /**
     * Same dropped_off filter as the storing fetch, but nothing is written here.
     */
    override fun apply(tripHistory: List<TripHistory>): List<RideHistoryData> {

        val rideHistory = tripHistory.filter {
            // The match ignores case; a trip whose state is null throws a NullPointerException and
            // fails the whole list.
            it.state!!.toLowerCase() == "dropped_off"
        }.map { t ->
            t.toRideHistoryData()
        }

        return rideHistory
    }
}
