/*
 * Caches trip history and receipts in parallel drive and ride tables. REPLACE inserts overwrite
 * rows that share a primary key, so re-inserting a list from a fresh load updates the cached rows
 * instead of failing. Reads return RxJava Singles that run the query when subscribed.
 */
package com.dorbetix.model.database.daos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single

@Dao
interface CustomerDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addAllDrive(trip: List<DriveHistoryData>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addAllRide(trip: List<RideHistoryData>)

    @Query("DELETE FROM drive_history")
    fun deleteAllDrive()

    @Query("DELETE FROM ride_history")
    fun deleteAllRide()

    /**
     * server_date is a TEXT column, so rows are sorted by the stored string's text order, not by a
     * parsed date.
     */
    @Query("SELECT * FROM drive_history ORDER BY server_date")
    fun getAllDrive(): Single<List<DriveHistoryData>>

    @Query("SELECT * FROM ride_history ORDER BY server_date")
    fun getAllRide(): Single<List<RideHistoryData>>

    @Query("SELECT * FROM drive_history WHERE tripId IN(:ids)")
    fun getMatchingDrive(ids: Array<String>): Single<List<DriveHistoryData>>

    @Query("SELECT * FROM ride_history WHERE tripId IN (:ids)")
    fun getMatchingRide(ids: Array<String>): Single<List<RideHistoryData>>

    /**
     * With one id, IN acts as equality. A Room Single emits an error instead of a value when no
     * receipt matches.
     */
    @Query("SELECT * FROM drive_receipt WHERE id IN (:id)")
    fun getDriveReceipt(id: String): Single<DriveReceipt>

    @Query("SELECT * FROM ride_receipt WHERE id IN (:id)")
    fun getRideReceipt(id: String): Single<RideReceipt>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertDriveReceipts(receipts: List<DriveReceipt>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRideReceipts(receipts: List<RideReceipt>)
}
