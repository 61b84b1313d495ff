/*
 * Used as a flatMap step: it appends the drive history to a shared list, then fetches ride history
 * and lets MyTripsMerger combine the two with the page.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.DriveHistoryData

import io.reactivex.Single
import io.reactivex.functions.Function

internal class MyTripsLoader(val model: SLCustomerModel,
                                          val historyList: MutableList<TripHistoryData>) :
    Function<Pair<Pagination, List<DriveHistoryData>>,
        Single<Pair<Pagination, List<TripHistoryData>>>> {
    override fun apply(driveHistory: Pair<Pagination, List<DriveHistoryData>>): Single<Pair<Pagination, List<TripHistoryData>>> {
        // The caller-owned list changes as soon as apply runs, before the ride history request
        // completes.
        driveHistory.second.map { historyList.add(TripHistoryData(it)) }

        return model.getRideHistory().map(MyTripsMerger(this, driveHistory))
    }
}
