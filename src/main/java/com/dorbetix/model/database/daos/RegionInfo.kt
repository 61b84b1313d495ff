/*
 * Room entity for one region polygon, its region number and an optional restriction text. The
 * polygon list is stored through a JSON type converter.
 */
package com.dorbetix.model.database.daos

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.android.gms.maps.model.LatLng

@Entity(tableName = "region_info")
data class RegionInfo(@field:PrimaryKey(autoGenerate = true)
                      val id : Int?,
                      val polygon: List<LatLng>,
                      val region : Int,
                      val restriction: String?) {
    @Ignore
    constructor(polygon: List<LatLng>, region: Int) : this(null, polygon, region, "")
    @Ignore
    constructor(polygon: List<LatLng>, region: Int, restriction: String) : this(null, polygon, region, restriction)
}
