package com.dorbetix.model.business

import com.dorbetix.model.database.daos.DriveHistoryData
import io.reactivex.Single
import io.reactivex.functions.Function
import kotlin.Pair

internal class DriveHistoryPageLoader(internal val model: SLCustomerModel,
                             private val pageSize: Int,
                             private val page: Int) : Function<List<DriveHistoryData>, Single<Pair<Pagination, List<DriveHistoryData>>>> {

    override fun apply(driveList: List<DriveHistoryData>): Single<Pair<Pagination, List<DriveHistoryData>>> {

        // An empty cache means a network fetch of the requested page; otherwise the cached drives
        // come back with the stored pagination.
        return if (driveList.isEmpty()) {
            // we must go to the network to get the drive history.
            model.service.getDriveHistory(pageSize, page)
                    .map(DriveHistoryMapper(this))
        } else  {

            // read the stored drive pagination.
            val pages = model.profileService.getDrivePagination()

            // update the trips list locally.
            model.checkForNewTrips(25, 1)

            // The cached branch ignores pageSize and page.
            Single.just(Pair(
                Pagination(pages.first, pages.second), driveList
            ))
        }
    }
}
