package com.dorbetix.model.business

import com.dorbetix.model.database.daos.RideHistoryData
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref

/**
 * Looks up stored rides by trip id on the io scheduler, then RideTripMapper inserts the rest and
 * returns them as trips, or an empty list when none are new.
 */
internal class RideMatchFunction(internal val model: SLCustomerModel) : Function<List<RideHistoryData>, Single<List<TripHistoryData>>> {

    /**
     * This function backs up unlogged trips into the rides table
     * and updates its parent trips table.
     *
     * @param ride the list of new ride history.
     * @return the updated trips list.
     */
    override fun apply(ride: List<RideHistoryData>): Single<List<TripHistoryData>> {
        // holds the updated trip history.
        val newTrips = Ref.ObjectRef<List<TripHistoryData>>()

        // the start condition.
        newTrips.element = emptyList()

        // test the list with the database.
        return model.tripDao.getMatchingRide(ride.map{ it.tripId }.toTypedArray())
                .subscribeOn(Schedulers.io())
                .map(RideTripMapper(this, ride, newTrips))
    }
}
