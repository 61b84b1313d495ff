package com.dorbetix.model.services.dorbetix.endpoints

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique plate index means a REPLACE insert with an existing plate overwrites that row.
 */
@Entity(tableName = "ride_car",
    indices = [Index(value = ["plate"], unique = true)])
data class RideCar(
        @PrimaryKey(autoGenerate = true) val id: Long,
        val latitude: Double,
        val longitude: Double,
        val plate: String,
        val booked: Boolean) {
    /**
     * The driver's heading in degrees, sent with nearby drivers; not stored in ride_car.
     */
    @Ignore
    var bearing: Double = 0.0

    val carId: String
        get() = id.toString()
}
