/*
 * Holds vehicle data read from JSON, with SerializedName mapping the make, plate and image keys.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.google.gson.annotations.SerializedName

data class DriverCar(
    val id: String,

    @SerializedName(value = "vehicle_make")
    val make: String,

    @SerializedName(value = "license_plate_number")
    val plate: String,

    @SerializedName(value = "vehicle_image_url")
    val image: String
)
