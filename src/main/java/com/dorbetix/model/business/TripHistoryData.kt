/*
 * Merges a drive row or a ride row into one record. Each secondary constructor copies the same
 * seven fields, turning the server date string into a Date through parseUtcDate. The scheduleRide
 * and scheduledRental fields are left null.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.DriveHistoryData
import com.dorbetix.model.database.daos.RideHistoryData
import com.dorbetix.model.util.parseUtcDate

import java.util.Date

/**
 * Holds the data of drive and ride history entries in one type
 */
data class TripHistoryData(
        val tripId: String,
        val type: String,
        val serverDate: Date,
        val displayDate: String,
        val displayTime: String,
        val dateGroup: String,
        val cost: String,
        val scheduleRide: ScheduleRide? = null,
        val scheduledRental: ScheduledRental? = null
) {
    /**
     * Uses the same argument order as the ride constructor, so both sources fill identical fields.
     * The row's underscore-named fields map onto the camel-case properties.
     */
    constructor(drive: DriveHistoryData) :
            this(drive.tripId, drive.type, parseUtcDate(drive.server_date), drive.display_date,
                    drive.display_time, drive.date_group, drive.cost)

    constructor(ride: RideHistoryData) :
            this(ride.tripId, ride.type, parseUtcDate(ride.server_date), ride.display_date,
                    ride.display_time, ride.date_group, ride.cost)

}
