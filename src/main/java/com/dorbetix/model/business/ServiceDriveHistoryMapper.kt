/*
 * Converts a rental history response into drive records, keeping only rentals whose status is
 * ended in any case. Unlike DriveHistoryMapper, it stores nothing and drops pagination.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.DriveHistoryData
import com.dorbetix.model.services.dorbetix.endpoints.RentalHistoryResponse
import io.reactivex.functions.Function

internal object ServiceDriveHistoryMapper
    : Function<RentalHistoryResponse, List<DriveHistoryData>> {

    override fun apply(it: RentalHistoryResponse): List<DriveHistoryData> {
        var list = mutableListOf<DriveHistoryData>()

        it.results.filter { r ->
            r.status.toLowerCase() == "ended"
        }.forEach { hist ->
            list.add(hist.toDriveHistoryData())
        }
        return list
    }
}
