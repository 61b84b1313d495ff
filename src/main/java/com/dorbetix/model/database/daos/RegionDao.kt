/*
 * Room DAO that looks up, bulk inserts and wipes region polygons, returning lookups as an RxJava
 * Single.
 */
package com.dorbetix.model.database.daos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single

@Dao
interface RegionDao {
    @Query("SELECT * FROM region_info WHERE region = :serviceId")
    fun getRegion(serviceId : Int) : Single<List<RegionInfo>>

    /**
     * REPLACE acts only on matching ids, so regions built with a null id always add rows; calling
     * clearTable first avoids duplicates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRegions(vararg region: RegionInfo)

    @Query("DELETE FROM region_info")
    fun clearTable()
}
