/*
 * Driver details for a trip, with Gson names mapped to shorter fields; the image may be null.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.google.gson.annotations.SerializedName

data class TripDriver(
    @SerializedName("full_name")
    val name: String,
    @SerializedName("phone_number")
    val phoneNumber: String,
    @SerializedName("profile_pic_absolute_url")
    val image: String?
)
