/*
 * Room entity for the ride_receipt table, one row per trip keyed by its id string, holding times,
 * end locations, car, driver and amounts. Room needs registered type converters to store the
 * Location fields, and carImage alone stays mutable.
 */
package com.dorbetix.model.database.daos

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorbetix.model.services.dorbetix.endpoints.Location

@Entity(tableName = "ride_receipt")
data class RideReceipt(
        @PrimaryKey val id: String,
        val startTime: String,
        val endTime: String,
        val startLocation: Location,
        val endLocation: Location,
        var carImage: String,
        val carModel: String,
        val carPlate: String,
        val driverImage: String,
        val driverName: String,
        val fare: Double,
        val total: Double,
        val cc: String
)
