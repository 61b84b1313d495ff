/*
 * Appends each ride to the loader's shared history list as trip data and pairs that list with the
 * drive history's pagination. Since the list belongs to the loader, every call adds to the same
 * list.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.DriveHistoryData
import com.dorbetix.model.database.daos.RideHistoryData
import io.reactivex.functions.Function
import kotlin.Pair

internal class MyTripsMerger(private val loader: MyTripsLoader,
                    private val driveHistory: Pair<Pagination, List<DriveHistoryData>>) : Function<List<RideHistoryData>, Pair<Pagination, List<TripHistoryData>>> {

    override fun apply(rideHistory: List<RideHistoryData>): Pair<Pagination, List<TripHistoryData>> {

        rideHistory.forEach {
            loader.historyList.add(TripHistoryData(it))
        }

        return Pair(driveHistory.first, loader.historyList)
    }
}
