/*
 * Room row and parcelable value for one drive car, with a unique index on plate. Identity rests on
 * the plate alone: equals and hashCode ignore every other field, so two copies that differ in id
 * or position still compare equal. Room never stores alt, so it has to be attached after loading.
 */
package com.dorbetix.model.database.daos

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import com.google.android.gms.maps.model.LatLng
import kotlinx.android.parcel.Parcelize

@Entity(
    tableName = "drive_car",
    indices = [Index("plate", unique = true)]
)
@Parcelize
data class DriveCar(
    @PrimaryKey val id: Long,
    val vin: String,
    val latitude: Double,
    val longitude: Double,
    val address: String = "",
    val plate: String,
    val fleet: String = "",
    val fuel: Double,
    val fuelType: String?,
    val battery: Double?,
    val range: Double,
    val capacity: Int,
    val make: String,
    var image: String?,
    val type: Int,
    val rate: Double = 0.0,
    val available: Boolean = false,
    val services: List<Int>
) : Parcelable {

    val latLng: LatLng
        get() = LatLng(latitude, longitude)

    override fun toString(): String {
        return make
    }

    override fun equals(other: Any?): Boolean {
        return if (other is DriveCar) {
            other.plate == plate
        } else false
    }

    override fun hashCode(): Int {
        return plate.hashCode()
    }

    /**
     * Declared outside the constructor, so Parcelize, copy and the data-class equals all skip it,
     * and it is null after unparceling.
     */
    @Ignore
    var alt: DriveCarAlt? = null

}
