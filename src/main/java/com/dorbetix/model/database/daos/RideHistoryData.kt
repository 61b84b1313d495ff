/*
 * Room entity for the ride_history table, holding one past trip with its cost and its date strings
 * already formatted for display. The secondary constructor derives the three display fields from a
 * single Date and leaves the id null for Room to generate.
 */
package com.dorbetix.model.database.daos

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorbetix.model.util.toFormat
import java.util.Date

@Entity(tableName = "ride_history")
data class RideHistoryData(@PrimaryKey(autoGenerate = true) val id: Long? = null,
                           val tripId: String,
                           val type: String,
                           val server_date: String,
                           val display_date: String,
                           val display_time: String,
                           val date_group: String,
                           val cost: String) {
    /**
     * The pattern hh:mma gives a 12-hour clock, so 14:07 becomes 02:07PM. date_group keeps only
     * the month and year, so rows from one month share a value. server_date is passed in
     * separately and is not checked against utcDate.
     */
    constructor(
        tripId: String,
        type: String,
        server_date: String,
        utcDate: Date,
        cost: String) : this(
            null,
            tripId,
            type,
            server_date,
            utcDate.toFormat("EEE MMM d").toUpperCase(),
            utcDate.toFormat("hh:mma"),
            utcDate.toFormat("MMMM yyy"),
            cost
    )
}
