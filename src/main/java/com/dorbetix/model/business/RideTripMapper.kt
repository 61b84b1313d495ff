package com.dorbetix.model.business

import com.dorbetix.model.database.daos.RideHistoryData
import io.reactivex.functions.Function
import kotlin.jvm.internal.Ref

internal class RideTripMapper(private val matcher: RideMatchFunction,
                              private val ride: List<RideHistoryData>,
                              private val newTrips: Ref.ObjectRef<List<TripHistoryData>>) : Function<List<RideHistoryData>, List<TripHistoryData>> {

    /**
     * This function inserts new rides into the
     * trips table.
     *
     * @param it the list of matching rides already in the database.
     * @return the list of new rides.
     */
    override fun apply(it: List<RideHistoryData>): List<TripHistoryData> {
        // Relies on the unmatched rides being at the front of ride; e.g. 5 rides with 3 already
        // stored gives diff 2, so rides 0 and 1 are inserted.
        val diff = ride.size - it.size
        if (diff != 0) {

            // grab only the new rides.
            val justNewRides = ride.subList(0, diff)

            matcher.model.tripDao.addAllRide(justNewRides)

            // we must create new trips
            newTrips.element = justNewRides.map { TripHistoryData(it) }
        }
        // Stays the empty start list when no ride was new.
        return newTrips.element
    }
}
