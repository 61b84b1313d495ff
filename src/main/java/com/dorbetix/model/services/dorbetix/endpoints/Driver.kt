/*
 * Holds driver data read from JSON, where SerializedName maps the snake_case keys onto these
 * property names, and can be passed between Android components through Parcelize.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Driver(
    val id: Int,

    @SerializedName(value = "full_name")
    var name: String,

    @SerializedName(value = "phone_number")
    val phoneNumber: String?,

    @SerializedName(value = "profile_image_url")
    val image: String?,
    val bearing: Double,
    val lat: Double,
    val lng: Double
) : Parcelable {

    /**
     * Builds a map coordinate from the lat and lng fields.
     */
    fun toLatLng(): LatLng {
        return LatLng(lat, lng)
    }
}
