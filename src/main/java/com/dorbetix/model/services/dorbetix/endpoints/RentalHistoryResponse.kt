package com.dorbetix.model.services.dorbetix.endpoints

import com.dorbetix.model.business.TripHistoryData
import com.dorbetix.model.util.parseUtcDate
import com.dorbetix.model.util.toFormat
import java.util.Locale

data class RentalHistoryResponse(
    val results: List<RentalHistory>,
    val object_count: Int,
    val page: Int
) {
    /**
     * Only rentals whose status is "ended", in any letter case, become history entries. An entry
     * without payments shows a total of 0, as in RentalHistory.toDriveHistoryData.
     */
    fun toTripHistoryData() = results
        .filter { it.status.lowercase(Locale.getDefault()) == "ended" }
        .map { TripHistoryData(
            it.id,
            "drive",
            parseUtcDate(it.booked_date_time),
            toFormat(parseUtcDate(it.booked_date_time), "EEE MMM d").uppercase(Locale.getDefault()),
            toFormat(parseUtcDate(it.booked_date_time), "h:mma"),
            toFormat(parseUtcDate(it.booked_date_time), "MMMM yyy"),
            (it.payments.firstOrNull()?.getTotal() ?: 0.0).formatDecimal(),
            null
        ) }
}
