/*
 * Room entity for one row of drive history, keeping display strings precomputed from a single date
 * next to the raw server date and cost text. The secondary constructor fills display_date,
 * display_time and date_group from that date through the formatter extension.
 */
package com.dorbetix.model.database.daos

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorbetix.model.util.toFormat
import java.util.Date

@Entity(tableName = "drive_history")
data class DriveHistoryData(@field:PrimaryKey(autoGenerate = true) val id: Long? = null,
                                val tripId: String,
                                val type: String,
                                val server_date: String,
                                val display_date : String,
                                val display_time : String,
                                val date_group : String,
                                val cost: String) {
    /**
     * Passes "EEE MMM d" (uppercased), "hh:mma" and "MMMM yyy" to toFormat on the same Date, so
     * the three display columns always come from one instant.
     */
    constructor(tripId: String, type: String, server_date: String, utcDate: Date, cost: String)
            : this(tripId = tripId, type = type, server_date= server_date, display_date = utcDate.toFormat("EEE MMM d").toUpperCase(),
            display_time = utcDate.toFormat("hh:mma"), date_group = utcDate.toFormat("MMMM yyy"),cost = cost)
}
