/*
 * Keeps only trips whose state is dropped_off, ignoring case. It converts them to ride rows and
 * receipts, stores both through tripDao and returns the rows.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.RideHistoryData
import com.dorbetix.model.services.dorbetix.endpoints.TripHistory

import io.reactivex.functions.Function

internal class RideHistoryMapper(val outer: RideHistoryLoader) :
    Function<List<TripHistory>, List<RideHistoryData>> {
    override fun apply(tripHistory: List<TripHistory>): List<RideHistoryData> {
        val rideHistory = tripHistory.filter {
            // The !! throws NullPointerException if any trip has a null state, which fails the
            // whole mapping.
            it.state!!.toLowerCase() == "dropped_off"
        }.map { t ->
            t.toRideHistoryData()
        }

        tripHistory.filter {
            it.state!!.toLowerCase() == "dropped_off"
        }.map { t ->
            t.toRideReceipt()
        }.let {
            outer.model.tripDao.insertRideReceipts(it)
        }

        // add to db
        outer.model.tripDao.addAllRide(rideHistory)

        return rideHistory
    }
}
