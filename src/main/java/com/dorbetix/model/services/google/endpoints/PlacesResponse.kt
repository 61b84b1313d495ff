/*
 * Models one reverse-geocoding result and turns it into a local Address record. Gson fills the
 * fields from the address_components, formatted_address and geometry keys. toAddress takes the
 * short name from toString and pairs it with the full text and the coordinates.
 */
package com.dorbetix.model.services.google.endpoints

import com.google.gson.annotations.SerializedName
import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.database.daos.AddressType

data class PlacesResponse(
    @SerializedName("address_components") val addressComponents: List<AddressComponents>,
    @SerializedName("formatted_address") val formattedAddress: String,
    val geometry: Geometry
) {
    // Short name: the first comma-separated part of the formatted address
    override fun toString(): String = formattedAddress.split(", ").firstOrNull() ?: "Unknown Address"

    /**
     * Builds an Address with id 0, the short and full names, the lat and lng values and the Local
     * type stored as text.
     */
    fun toAddress(): Address = Address(0, toString(), formattedAddress, geometry.location.lat, geometry.location.lng, AddressType.Local.toString())
}
