/*
 * Joins drive trips and ride trips into a new list, drive trips first; neither input list is
 * changed.
 */
package com.dorbetix.model.business

import io.reactivex.functions.BiFunction

internal object TripListMerger : BiFunction<List<TripHistoryData>, List<TripHistoryData>, List<TripHistoryData>> {

    override fun apply(
        driveTrip: List<TripHistoryData>,
        rideTrip: List<TripHistoryData>
    ): List<TripHistoryData> {
        val trips = driveTrip.toMutableList()
        trips.addAll(trips.size, rideTrip)
        return trips
    }
}
