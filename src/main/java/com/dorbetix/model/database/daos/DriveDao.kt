/*
 * Gives Room access to the drive_car and drive_car_alt tables, in Rx (Maybe, Single) and blocking
 * forms, and maps a network DriveCarResponse to a DriveCar row. Refreshes go through replaceAll,
 * which runs its delete and its insert in one transaction. Availability rows are inserted once and
 * then changed only through updateCarAlt.
 */
@file:JvmName("DriveDaoKt")

package com.dorbetix.model.database.daos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import io.reactivex.Maybe
import io.reactivex.Single
import com.dorbetix.model.business.DEFAULT_DRIVE_PRICE
import com.dorbetix.model.services.dorbetix.endpoints.DriveCarResponse
import com.dorbetix.model.util.METERS_TO_MILES

@Dao
abstract class DriveDao {

    @Query("SELECT * FROM drive_car")
    abstract fun getAll() : Maybe<List<DriveCar>>

    @Query("SELECT * FROM drive_car")
    abstract fun getAllSync() : List<DriveCar>

    @Query("SELECT * FROM drive_car_alt")
    abstract fun getAllCarAltSync() : List<DriveCarAlt>

    @Query("SELECT * FROM drive_car WHERE id = :id")
    abstract fun getCarSync(id: Long) : DriveCar

    /**
     * Unlike getCarSync, this Single ends with an error instead of a value when no row has this
     * id.
     */
    @Query("SELECT * FROM drive_car WHERE id = :id")
    abstract fun getCarWithId(id: Long) : Single<DriveCar>

    @Query("SELECT * FROM drive_car_alt WHERE id = :id")
    abstract fun getCarAltSync(id: Long) : DriveCarAlt?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun add(car: DriveCar)

    /**
     * Because plate has a unique index, REPLACE also removes any existing row with a matching
     * plate, so a known plate arriving under a new id leaves only one row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun addAll(cars: List<DriveCar>)

    /**
     * IGNORE leaves an existing row with this id untouched, so a second call does not reset
     * availableAt.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun addCarAlt(alt: DriveCarAlt)

    @Update
    abstract fun updateCarAlt(alt: DriveCarAlt)

    @Query("DELETE FROM drive_car")
    abstract fun deleteAll()

    @Query("DELETE FROM drive_car WHERE id != :id")
    abstract fun deleteAllExcept(id: String)

    /**
     * A refresh: every row but [keptId]'s (all of them when it is empty) gives way to [cars], in
     * one transaction, so that a reader never finds the table emptied in between.
     */
    @Transaction
    open fun replaceAll(keptId: String, cars: List<DriveCar>) {
        if (keptId.isEmpty()) deleteAll() else deleteAllExcept(keptId)
        addAll(cars)
    }

}

/**
 * A missing location falls back to 0.0, 0.0, and missing text or service fields fall back to empty
 * values, while range is scaled by METERS_TO_MILES.
 */
fun makeCarFromResponse(response: DriveCarResponse) = DriveCar(
    response.id,
    response.vin,
    response.location?.lat ?: 0.0,
    response.location?.lng ?: 0.0,
    cleanAddress(response.shortDisplayAddress ?: ""),
    response.licensePlate,
    response.fleet_id ?: "",
    response.fuelPercentage,
    response.fuel_type,
    response.batteryLevel,
    // meters to miles
    response.remainingRangeInMeters * METERS_TO_MILES,
    response.capacity,
    response.make ?: "",
    response.imageUrl,
    response.vehicleTypeId,
    getRate(response.vehicleTypeId),
    response.available,
    response.serviceIds ?: listOf()
)

/**
 * Every type id, 1 and 2 included, gives DEFAULT_DRIVE_PRICE.
 */
private fun getRate(typeId: Int) = when (typeId) {
    1 -> DEFAULT_DRIVE_PRICE
    2 -> DEFAULT_DRIVE_PRICE
    else -> DEFAULT_DRIVE_PRICE
}

/**
 * Keeps the second-to-last comma-separated part, trimmed, so "10 Elm St, Midtown, Metro" gives
 * "Midtown". Input without a comma, the empty string included, comes back unchanged.
 */
private fun cleanAddress(address: String): String {
    val split = address.split(",")
    return if (split.size >= 2) {
        split[split.size - 2].trim()
    } else {
        address
    }
}
