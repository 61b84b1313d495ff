/*
 * Holds one past rental and converts it into a DriveHistoryData row.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.dorbetix.model.database.daos.DriveHistoryData
import com.dorbetix.model.util.parseUtcDate

data class RentalHistory(
    val id: String,
    val vehicle_id: String,
    val booked_date_time: String?,
    val end_date_time: String?,
    val start_location: Location?,
    val end_location: Location?,
    val payments: List<RentalPayments>,
    val status: String
) {
    fun toDriveHistoryData(): DriveHistoryData {
        // Only the first payment's getTotal() counts; with no payments the total is 0.0 before
        // formatting.
        val total = (payments.takeUnless { it.isEmpty() }?.let{ payments[0].getTotal() } ?: 0.0).formatDecimal()
        // A null booked_date_time becomes an empty string here, but parseUtcDate still gets the
        // raw nullable value.
        val dateTime = booked_date_time ?: ""
        val bookTime = parseUtcDate(booked_date_time)
        return DriveHistoryData(id, "drive", dateTime, bookTime, total)
    }
}
