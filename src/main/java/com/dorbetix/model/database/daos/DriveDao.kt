package com.dorbetix.model.database.daos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import io.reactivex.Maybe
import io.reactivex.Single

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
     * Room's Single fails with EmptyResultSetException when no row matches.
     */
    @Query("SELECT * FROM drive_car WHERE id = :id")
    abstract fun getCarWithId(id: Long) : Single<DriveCar>

    @Query("SELECT * FROM drive_car_alt WHERE id = :id")
    abstract fun getCarAltSync(id: Long) : DriveCarAlt?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun add(car: DriveCar)

    /**
     * REPLACE deletes any row that clashes on id or on the unique plate before inserting.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun addAll(cars: List<DriveCar>)

    /**
     * An existing row with the same id is kept unchanged; updateCarAlt must be used to change it.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun addCarAlt(alt: DriveCarAlt)

    @Update
    abstract fun updateCarAlt(alt: DriveCarAlt)

    /**
     * drive_car_alt rows are left in place.
     */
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
