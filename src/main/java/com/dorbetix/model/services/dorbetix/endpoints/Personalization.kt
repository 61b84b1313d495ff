/*
 * Holds mutable preferences for do-not-disturb, radio station and temperature, read from
 * snake_case JSON keys.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.google.gson.annotations.SerializedName

data class Personalization(
        @SerializedName("do_not_disturb")
        var doNotDisturb: Boolean? = null,
        @SerializedName("radio_station")
        var radioStation: RadioStation = RadioStation(),
        var temperature: Int? = null
)
