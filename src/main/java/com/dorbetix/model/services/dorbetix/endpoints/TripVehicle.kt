/*
 * Gson fills these properties from the named JSON keys, and the image URL is nullable.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.google.gson.annotations.SerializedName

data class TripVehicle(
    @SerializedName("vehicle_make") val model: String,
    @SerializedName("license_plate_number") val plate: String,
    @SerializedName("vehicle_pic_absolute_url") val image: String?
)
