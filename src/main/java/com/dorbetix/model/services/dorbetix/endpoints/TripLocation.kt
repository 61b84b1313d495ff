/*
 * Holds a point and the short address read from JSON key short_display_address, and turns the
 * point into a Maps LatLng.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName

class TripLocation(
    val lat: Double,
    val lng: Double,
    @SerializedName("short_display_address")
    val shortDisplayAddress: String,
) {
    fun toLatLng(): LatLng {
        return LatLng(lat, lng)
    }
}
