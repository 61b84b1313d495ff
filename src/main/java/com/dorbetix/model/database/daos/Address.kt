/*
 * Stores one saved location as both a Room row and a Parcelable, and its unique index on address
 * plus type makes a REPLACE insert with the same text and type overwrite the earlier row.
 */
package com.dorbetix.model.database.daos

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.google.android.gms.maps.model.LatLng
import kotlinx.android.parcel.Parcelize

@Entity(
    tableName = "address",
    indices = [Index(value = ["address", "type"], unique = true)]
)
@Parcelize
data class Address(
    @PrimaryKey(autoGenerate = true)
    val id: Long,
    val name: String? = null,
    val address: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val type: String
) : Parcelable {

    /**
     * Falls back from name to address to coordinates, printing 0.0 for a missing coordinate, e.g.
     * lat null and lng 34.8 gives "0.0, 34.8".
     */
    override fun toString(): String = name ?: address ?: "${lat ?: 0.0}, ${lng ?: 0.0}"

    fun latLng() = if (lat != null && lng != null) LatLng(lat, lng) else null
}
