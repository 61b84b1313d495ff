/*
 * Holds a coordinate pair plus optional addresses read from JSON, and converts them to a map
 * LatLng.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName

data class Location(val lat: Double,
                    val lng: Double,
                    @SerializedName("formatted_address")
                    val formattedAddress: String? = null,
                    @SerializedName("short_display_address")
                    val address: String? = null) {
    /**
     * First comma-separated part of the short address, e.g. "Main St, Springfield" gives "Main
     * St"; null when address is null.
     */
    val name get() = address?.split(", ")?.firstOrNull()
    fun toLatLng() = LatLng(lat, lng)
}
