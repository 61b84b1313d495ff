/*
 * Maps a page of rental history into local drive records, keeping only rentals whose status is
 * ended in any letter case.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.DriveHistoryData
import com.dorbetix.model.services.dorbetix.endpoints.RentalHistoryResponse
import io.reactivex.functions.Function
import kotlin.Pair

internal class DriveHistoryMapper(private val loader: DriveHistoryPageLoader) : Function<RentalHistoryResponse, Pair<Pagination, List<DriveHistoryData>>> {

    override fun apply(items: RentalHistoryResponse): Pair<Pagination, List<DriveHistoryData>> {
        val drives = items.results.filter { it.status.toLowerCase() == "ended" }

        val listOfDrives = drives.map { it.toDriveHistoryData() }
        // Stores the drives, then the object count and page number, before returning them, so
        // later reads can come from local storage.
        loader.model.tripDao.addAllDrive(listOfDrives)

        // update the list of drive pages.
        loader.model.profileService.updateDrivePagination(items.object_count, items.page)

        return Pair(Pagination(
            items.object_count, items.page
        ), listOfDrives)
    }
}
