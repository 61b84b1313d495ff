/*
 * Room access to the ride_car table of RideCar rows, offering a bulk insert, a full delete, and
 * the full table read either as an RxJava Single or as a blocking list.
 */
package com.dorbetix.model.database.daos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.dorbetix.model.services.dorbetix.endpoints.RideCar
import io.reactivex.Single

@Dao
interface RideDao {
    /**
     * REPLACE also covers the unique plate index, so an incoming car with an already-stored plate
     * replaces that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addAll(cars: List<RideCar>)
    
    @Query("SELECT * FROM ride_car")
    fun getAll(): Single<List<RideCar>>
    
    @Query("DELETE FROM ride_car")
    fun deleteAll()

    /**
     * This is the blocking form of getAll, and Room rejects it on the main thread unless the
     * database allows main-thread queries.
     */
    @Query("SELECT * FROM ride_car")
    fun getAllSync(): List<RideCar>
}
