/*
 * Keeps a per-car availability time in its own table, and ghosted() holds while that millisecond
 * time is still in the future.
 */
package com.dorbetix.model.database.daos

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "drive_car_alt")
data class DriveCarAlt(
    @PrimaryKey(autoGenerate = false) val id: Long,
    val availableAt: Long = 0L
) {

    fun ghosted(): Boolean {
        return availableAt > System.currentTimeMillis()
    }

}
